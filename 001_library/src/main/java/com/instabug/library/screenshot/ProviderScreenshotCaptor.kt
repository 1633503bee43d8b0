/*
 * Captures screenshots either through an app-supplied Callable or through the core captor from
 * CoreServiceLocator. capture chooses the path: only when a provider is set and the request's
 * activity gives a validatedActivity does it call captureOnUiThread, which logs and then runs
 * captureWithProvider on that activity's UI thread. The provider lives in one shared field on this
 * singleton object, written by setScreenshotProvider and read again when the capture runs. Errors
 * on the provider path are reported, logged and passed to the listener's onCapturingFailure.
 */
package com.instabug.library.screenshot

import android.app.Activity
import android.graphics.Bitmap
import com.instabug.library.core.InstabugCore
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.screenshot.instacapture.ScreenshotRequest
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import java.util.concurrent.Callable

/**
 * This Class uses user custom provider implementation to take screenshot and provide the
 * resulted bitmap to the [ScreenshotRequest] listener
 *
 * A [CoreServiceLocator.getScreenshotCapture] is used if no screenshot provider has been set
 * or there is no validated activity
 *
 */
internal object ProviderScreenshotCaptor : ScreenshotCaptor {

    /**
     * Null means there is no provider, so passing null to setScreenshotProvider sends every later
     * request to the core captor.
     */
    private var screenshotProvider: Callable<Bitmap?>? = null

    /**
     * Function used to set the externally provided screenshot provider implementation
     */
    @JvmStatic
    fun setScreenshotProvider(provider: Callable<Bitmap?>?) {
        screenshotProvider = provider
    }

    @Synchronized
    override fun capture(request: ScreenshotRequest) = request.run {
        try {
            val validatedActivity : Activity? = activity.validatedActivity

            // Both checks are needed: with no provider or no usable activity, the whole request
            // goes to the core captor unchanged, listener included.
            if (screenshotProvider != null && validatedActivity != null) {
                captureOnUiThread(validatedActivity, listener)
            } else {
                CoreServiceLocator.getScreenshotCapture().capture(request)
            }
        } catch (error: Throwable) {
            // A Throwable raised while choosing or starting the capture is reported, logged and
            // sent to the listener, so the caller still gets a result.
            val message: String = constructErrorMessage("couldn't capturing screenshot", error)
            InstabugCore.reportError(error, message)
            InstabugSDKLogger.e("IBG-Core", message, error)
            listener.onCapturingFailure(error)
        }
    }

    private fun captureOnUiThread(currentActivity: Activity, screenshotCapturingListener: ScreenshotCaptor.CapturingCallback) {
        logProviderUsage()

        // runOnUiThread runs the block at once when already on the UI thread and otherwise posts
        // it, so the listener may be called after capture has returned and its lock is released.
        currentActivity.runOnUiThread {
            captureWithProvider(screenshotCapturingListener)
        }
    }

    private fun logProviderUsage() {
        InstabugSDKLogger.i(
            "IBG-Core",
            "Using the supplied screenshotProvider to capture the screenshot"
        )
    }

    private fun captureWithProvider(listener: ScreenshotCaptor.CapturingCallback) {
        try {
            // The field is read again here. If it was cleared after capture checked it, the result
            // is null and the failure branch runs, the same as a provider that returns null.
            val screenshotBitmap : Bitmap? = screenshotProvider?.call()
            if (screenshotBitmap != null) {
                listener.onCapturingSuccess(screenshotBitmap)
            } else {
                listener.onCapturingFailure(IllegalArgumentException("Null Bitmap from Custom Screenshot Provider"))
            }
        } catch (error: Throwable) {
            val ourErrorMessage = constructErrorMessage("error while capturing screen shot using screenshotProvider", error)
            InstabugCore.reportError(error, ourErrorMessage)
            InstabugSDKLogger.e("IBG-Core", ourErrorMessage, error)
            listener.onCapturingFailure(error)
        }
    }
}
