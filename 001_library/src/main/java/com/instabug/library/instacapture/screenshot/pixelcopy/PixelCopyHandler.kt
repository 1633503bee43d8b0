/*
 * Lazily creates one started background thread and a Handler on its looper, so PixelCopy callbacks
 * run off the main thread.
 */
package com.instabug.library.instacapture.screenshot.pixelcopy

import android.os.Handler
import android.os.HandlerThread

/**
 * Contains a HandlerThread that is used to handle [android.view.PixelCopy.request]
 */
internal object PixelCopyHandler {


    /**
     * Created and started on first access to handler; nothing here quits it.
     */
    private val handlerThread: HandlerThread by lazy {
        // Start the HandlerThread
        HandlerThread("PixelCopy").apply { start() }
    }

    /**
     * [Handler] to use when calling [android.view.PixelCopy.request]
     */
    @JvmStatic
    val handler: Handler by lazy { Handler(handlerThread.looper) }

}
