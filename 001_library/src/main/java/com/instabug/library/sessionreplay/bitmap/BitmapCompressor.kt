/*
 * Writes a bitmap to a stream; extension names the type of the files written.
 */
package com.instabug.library.sessionreplay.bitmap

import android.graphics.Bitmap
import java.io.OutputStream

internal interface BitmapCompressor {
    val extension: String

    fun compress(bitmap: Bitmap, out: OutputStream)
}
