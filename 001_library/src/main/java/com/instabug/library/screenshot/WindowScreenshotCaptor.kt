/*
 * Captures a screenshot of a request's activity window and reports the outcome. capture moves to
 * the UI thread, where the activity is checked, the decor view is measured in screen coordinates
 * and then drawn into a new bitmap. That bitmap goes to captureWindowScreenshot with
 * processScheduler, and its single result ends in a captured event and onCapturingSuccess. A
 * missing window or empty size posts a dropped event, and any other error goes through
 * onCapturingError, which logs it, posts an error event and tells the listener.
 */
package com.instabug.library.screenshot

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import com.instabug.library.core.eventbus.instabugeventbus.InstabugEventBus
import com.instabug.library.instacapture.screenshot.RootViewInfo
import com.instabug.library.instacapture.screenshot.pixelcopy.captureWindowScreenshot
import com.instabug.library.screenshot.analytics.AnalyticsEvent
import com.instabug.library.screenshot.analytics.ScreenshotsErrorCodes
import com.instabug.library.screenshot.instacapture.ScreenshotRequest
import com.instabug.library.util.InstabugSDKLogger
import io.reactivex.Scheduler
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 * The core captor: draws the request's activity window into a bitmap on the UI thread, lays the
 * pixels of its SurfaceView over it on [processScheduler], then tells the request's listener and
 * [analyticsEventBus] how it went.
 */
internal class WindowScreenshotCaptor(
    private val analyticsEventBus: InstabugEventBus<AnalyticsEvent>,
    private val processScheduler: Scheduler
) : ScreenshotCaptor {

    /**
     * Returns at once; the work runs later on the activity's UI thread.
     */
    override fun capture(request: ScreenshotRequest) {
        request.activity.runOnUiThread { captureOnUiThread(request) }
    }

    private fun captureOnUiThread(request: ScreenshotRequest) {
        try {
            // A finishing or destroyed activity gives null here, which ends in the dropped path.
            val window = request.activity.validatedActivity?.let(::rootViewInfo)
            // An empty rect, for example from a decor view that has zero width or height, cannot
            // back a bitmap, so it fails here.
            if (window == null || window.rect.isEmpty) {
                analyticsEventBus.post(AnalyticsEvent.ScreenshotEvent.ScreenshotDroppedEvent)
                request.listener.onCapturingFailure(IllegalStateException("No window to capture"))
                return
            }
            // ARGB_8888 takes 4 bytes per pixel, so a 1080 by 2400 window needs about 10.4 MB; an
            // OutOfMemoryError here is caught below as a low-memory error.
            val screenshot = Bitmap.createBitmap(window.rect.width(), window.rect.height(), Bitmap.Config.ARGB_8888)
            window.view.draw(Canvas(screenshot))
            captureWindowScreenshot(request.activity, processScheduler).apply(screenshot)
                .subscribe(object : SingleObserver<Bitmap> {
                    // The disposable is not kept, so a capture that has started cannot be
                    // cancelled.
                    override fun onSubscribe(d: Disposable) = Unit

                    override fun onSuccess(value: Bitmap) {
                        analyticsEventBus.post(AnalyticsEvent.ScreenshotEvent.ScreenshotCapturedEvent)
                        request.listener.onCapturingSuccess(value)
                    }

                    override fun onError(error: Throwable) = onCapturingError(request, error)
                })
        } catch (error: Throwable) {
            onCapturingError(request, error)
        }
    }

    /**
     * The rect is in screen coordinates: location plus the decor view's current width and height.
     */
    private fun rootViewInfo(activity: Activity): RootViewInfo {
        val decorView = activity.window.decorView
        val location = IntArray(2).also(decorView::getLocationOnScreen)
        val rect = Rect(location[0], location[1], location[0] + decorView.width, location[1] + decorView.height)
        return RootViewInfo(decorView, rect, activity.window.attributes)
    }

    /**
     * An OutOfMemoryError is reported as LOW_MEMORY with false as the last argument; any other
     * error is reported as UNKNOWN_EXCEPTION with true. The event is posted before the listener is
     * told.
     */
    private fun onCapturingError(request: ScreenshotRequest, error: Throwable) {
        InstabugSDKLogger.e("IBG-Core", "Something went wrong while capturing the screenshot", error)
        val event = if (error is OutOfMemoryError) {
            AnalyticsEvent.ScreenshotCaptureErrorEvent(ScreenshotsErrorCodes.LOW_MEMORY, error, false)
        } else {
            AnalyticsEvent.ScreenshotCaptureErrorEvent(ScreenshotsErrorCodes.UNKNOWN_EXCEPTION, error, true)
        }
        analyticsEventBus.post(event)
        request.listener.onCapturingFailure(error)
    }
}
