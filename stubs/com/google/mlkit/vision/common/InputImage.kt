// Stand-in for ML Kit's InputImage, which cannot run here (see README): the bitmap and its rotation.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        /**
         * Accepts any rotation, whereas ML Kit throws for anything other than 0, 90, 180 or 270.
         */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}
