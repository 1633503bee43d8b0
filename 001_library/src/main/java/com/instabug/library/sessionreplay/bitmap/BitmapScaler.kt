/*
 * Returns a bitmap to store; BitmapOptions returns the same one when it is already small enough.
 */
package com.instabug.library.sessionreplay.bitmap

import android.graphics.Bitmap

internal fun interface BitmapScaler {
    fun scale(bitmap: Bitmap): Bitmap
}
