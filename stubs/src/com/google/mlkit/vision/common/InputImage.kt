// Stand-in for com.google.mlkit.vision.common.InputImage (ML Kit), which no reachable registry serves.
// Only what the app calls: fromBitmap. Like ML Kit it keeps the bitmap (read when the recognizer processes
// it) and accepts only the rotations 0, 90, 180 and 270.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            require(rotationDegrees in setOf(0, 90, 180, 270)) { "Invalid rotation: $rotationDegrees" }
            return InputImage(bitmap, rotationDegrees)
        }
    }
}
