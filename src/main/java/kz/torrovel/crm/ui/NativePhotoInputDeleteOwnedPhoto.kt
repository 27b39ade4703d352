/*
 * Deletes the file at the path and returns File.delete's result.
 */
package kz.torrovel.crm.ui

import java.io.File

@Suppress("ktlint:standard:function-naming")
internal suspend fun deleteOwnedPhoto(ownedPhotoPath: String): Boolean = File(ownedPhotoPath).delete()
