/*
 * Holds a photo bitmap with upload bytes, vehicle-detail bytes and hint.
 */
package kz.torrovel.crm.recognition

import android.graphics.Bitmap

data class PreparedPhoto(
    val bitmap: Bitmap,
    val uploadBytes: ByteArray,
    val vehicleDetailBytes: ByteArray,
    val qualityHint: String = ""
)
