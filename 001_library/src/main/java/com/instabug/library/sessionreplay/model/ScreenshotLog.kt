package com.instabug.library.sessionreplay.model

import android.graphics.Bitmap
import com.instabug.library.sessionreplay.bitmap.BitmapScaler
import org.json.JSONObject

/**
 * A screenshot of the session taken at [timestamp]; [bypassStoreCheck] stores it even when the
 * session store would not take it.
 */
internal class ScreenshotLog(
    private var bitmap: Bitmap?,
    val timestamp: Long,
    private val bypassStoreCheck: Boolean = false
) : SessionLog {

    fun getBitmap(): Bitmap? = bitmap

    fun scaleBitmap(scaler: BitmapScaler) {
        bitmap = bitmap?.let(scaler::scale)
    }

    fun shouldBypassStoreCheck(): Boolean = bypassStoreCheck

    override val srJsonRep: JSONObject
        get() = JSONObject().put("log_type", logType).put("timestamp", timestamp)

    override val logType: String
        get() = "SCREENSHOT"
}
