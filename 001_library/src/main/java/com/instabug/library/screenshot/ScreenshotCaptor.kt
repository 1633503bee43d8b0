package com.instabug.library.screenshot

import android.graphics.Bitmap
import com.instabug.library.screenshot.instacapture.ScreenshotRequest

/**
 * Captures screenshots; [ProviderScreenshotCaptor] is an implementation that uses the
 * user-customized screenshot provider when one is set.
 */
interface ScreenshotCaptor {
    /**
     * This interface is used as a communication method between the consumers of @Link capture() @Link method and
     * the implementors of that method.
     */
    interface CapturingCallback {
        /**
         * @param bitmap which is produced by @Link capture() @Link.
         */
        fun onCapturingSuccess(bitmap: Bitmap)

        /**
         * @param throwable which is produced by @Link capture() @Link.
         */
        fun onCapturingFailure(throwable: Throwable)
    }

    /**
     * Captures a screenshot for the given request and delivers the result to the request's listener.
     * @param request A [ScreenshotRequest] screenshot request.
     */
    fun capture(request: ScreenshotRequest)
}
