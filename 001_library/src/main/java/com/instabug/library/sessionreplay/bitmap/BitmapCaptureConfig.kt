package com.instabug.library.sessionreplay.bitmap

import android.graphics.Bitmap
import com.instabug.library.sessionreplay.configurations.ReplayConfigurations
import java.io.OutputStream

/**
 * Compresses screenshots to JPEG at the quality the replay configurations give.
 */
internal class BitmapCaptureConfig(private val configurations: ReplayConfigurations) : BitmapCompressor {
    override val extension: String
        get() = "jpg"

    override fun compress(bitmap: Bitmap, out: OutputStream) {
        bitmap.compress(Bitmap.CompressFormat.JPEG, configurations.screenshotsQuality, out)
    }
}
