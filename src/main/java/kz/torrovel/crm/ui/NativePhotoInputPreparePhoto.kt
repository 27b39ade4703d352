/*
 * Suspending wrapper that returns the PreparedPhoto that LocalPhotoRecognition.prepare builds from
 * the context and the uri.
 */
package kz.torrovel.crm.ui

import android.content.Context
import android.net.Uri
import kz.torrovel.crm.recognition.LocalPhotoRecognition
import kz.torrovel.crm.recognition.PreparedPhoto

@Suppress("ktlint:standard:function-naming")
internal suspend fun preparePhoto(
    context: Context,
    uri: Uri,
): PreparedPhoto = LocalPhotoRecognition.prepare(context, uri)
