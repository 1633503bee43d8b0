package com.instabug.library.sessionreplay.bitmap

import android.graphics.Bitmap

/**
 * Scales a screenshot down so that its longer side is at most 1080 pixels.
 */
internal class BitmapOptions : BitmapScaler {
    override fun scale(bitmap: Bitmap): Bitmap {
        val longer = maxOf(bitmap.width, bitmap.height)
        if (longer <= MAX_SIDE) return bitmap
        val ratio = MAX_SIDE.toFloat() / longer
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * ratio).toInt().coerceAtLeast(1),
            (bitmap.height * ratio).toInt().coerceAtLeast(1),
            true
        )
    }

    private companion object {
        const val MAX_SIDE = 1080
    }
}
