/*
 * Composites a SurfaceView's pixels into an existing full-window screenshot.
 * captureWindowScreenshot searches the activity's decor view for the first SurfaceView and, if
 * there is none, hands the screenshot on untouched. Otherwise captureSurfaceView allocates a
 * bitmap the size of the surface and pairs it with the surface's screen location.
 * copySurfaceViewPixels then asks PixelCopy to fill that bitmap on the PixelCopyHandler thread,
 * and createPixelCopyListener completes the emitter from the result code. drawOnFullScreenshot
 * paints the copied bitmap onto fullScreenshot in place, so the result is the same bitmap object
 * the caller passed in.
 */
package com.instabug.library.instacapture.screenshot.pixelcopy

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup

import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.util.InstabugSDKLogger

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleSource
import io.reactivex.functions.Function

/*
 * Utility to handle capturing a screenshot that contains [android.view.SurfaceView]
 *
 * This works by taking 2 screenshots, first one is the full [View] hierarchy, then we take a screenshot of
 * the surface view using [PixelCopy] if the surface was already rendered in the full [View] hierarchy screenshot during
 * [View.draw] phase, it will be completely overwritten with the surface view screenshot
 *
 * If taking a separate screenshot for the surface view failed, it will simply return the full screen screenshot with no side effect
 */

internal fun View.getScreenLocation() =
    IntArray(2).apply {
        // Fills the two-element array with the view's x, then y, in screen coordinates. For
        // example, a surface 240 pixels below the screen top gives [0, 240].
        getLocationOnScreen(this)
    }

/**
 * Finds SurfaceView, falls back to the full screenshot if not found or failed, uses fullScreenshot for SurfaceView
 */
internal fun captureWindowScreenshot(
    activity: Activity,
    processScheduler: Scheduler
): Function<Bitmap, SingleSource<Bitmap>> = Function { fullScreenshot ->

    val decorView = activity.window.decorView

    // Only the first SurfaceView found is captured; any others in the window stay as they appear
    // in fullScreenshot.
    val surfaceView =
        findSurfaceView(decorView)

    // With no SurfaceView, no PixelCopy request is made and no extra bitmap is allocated.
    if (surfaceView == null) {
        // we don't have a SurfaceView in the current window
        Single.just(fullScreenshot)
    } else {
        captureSurfaceView(surfaceView, fullScreenshot, processScheduler)
    }
}

/**
 * finds the first [SurfaceView] in [view] or its descendants
 */
internal fun findSurfaceView(view: View?): SurfaceView? {
    // Searches depth-first in child order and stops at the first match; a null view or a non-group
    // leaf yields null. For decorView > [TextView, FrameLayout > SurfaceView], the TextView
    // returns null and the FrameLayout branch returns the SurfaceView.
    return when (view) {
        is SurfaceView -> view
        is ViewGroup -> {
            var surfaceView: SurfaceView? = null
            for (i in 0 until view.childCount) {
                surfaceView = findSurfaceView(view.getChildAt(i))
                // Stop at the first hit, so that null results from later siblings cannot overwrite
                // it.
                if (surfaceView != null) break
            }
            surfaceView
        }
        else -> null
    }
}

/**
 * Capture a screenshot of SurfaceView and draw it on [fullScreenshot]
 *
 * @param surfaceView the [SurfaceView] to capture
 *
 * @param fullScreenshot is the full view hierarchy screenshot at the top of Z-Order, if this
 * screenshot contains the surface view with some low res image, this image will be completely
 * overwritten with the high res image of SurfaceView
 *
 * @param processScheduler scheduler to run the resultant [Single] on
 *
 * @return [Single] emitting [fullScreenshot] with the SurfaceView drawn on it, or [fullScreenshot] as is if the capture failed
 */
internal fun captureSurfaceView(
    surfaceView: SurfaceView,
    fullScreenshot: Bitmap,
    processScheduler: Scheduler
): Single<Bitmap> {
    // makes a source from a lambda to be called on capture
    return Single.create<Pair<Bitmap, IntArray>> { emitter ->
        try {

            // makes a destination bitmap to write SurfaceView bitmap on (High res)
            val dst: Bitmap =
                Bitmap.createBitmap(
                    surfaceView.width,
                    surfaceView.height,
                    fullScreenshot.config ?: Bitmap.Config.RGB_565 // fallback to memory efficient value
                )

            // dst bitmap is passed along with the location of the SurfaceView on screen, to draw from
            //  source bitmap on it
            emitter.onSuccess(dst to surfaceView.getScreenLocation())

        } catch (t: Throwable) {
            // errors here (e.g if allocation for dst bitmap failed)
            InstabugSDKLogger.e(
                "IBG-Core",
                "Something went wrong while capturing surfaceView ${t.message.orEmpty()}",
                t
            )
            // A zero width or height makes Bitmap.createBitmap throw, so a surface that has not
            // been laid out ends up here rather than reaching PixelCopy.
            emitter.onError(t)
        }
    }
        // switches to processScheduler
        .observeOn(processScheduler)

        // performs the actual capture of the SurfaceView using PixelCopy
        .flatMap<Pair<Bitmap, IntArray>> { pair -> copySurfaceViewPixels(pair, surfaceView) }

        // draws the captured SurfaceView on the full screenshot
        .map { pair ->
            drawOnFullScreenshot(pair, fullScreenshot)
            // Returns the caller's own bitmap, now changed by drawOnFullScreenshot, not a copy.
            fullScreenshot
        }
        .onErrorReturnItem(fullScreenshot)
}

/**
 * Copies the content of [surfaceView] into the bitmap of [pair] using [PixelCopy],
 * emitting the bitmap along with the surface location on success
 */
internal fun copySurfaceViewPixels(
    pair: Pair<Bitmap, IntArray>,
    surfaceView: SurfaceView
): Single<Pair<Bitmap, IntArray>> =
    // makes a source to emit after the copy request finishes
    Single.create<Pair<Bitmap, IntArray>> { emitter ->
        val (dst, surfaceLocation) = pair
        // PixelCopy.request is asynchronous: on success this lambda returns without completing the
        // emitter, and the listener completes it later on the PixelCopyHandler thread.
        try {
            // copies this surface view reference into dst
            requestPixelCopy(surfaceView, dst, createPixelCopyListener(emitter, dst, surfaceLocation))
        } catch (th: Throwable) {
            // Only failures thrown synchronously by the request reach here, such as an invalid
            // surface; failed copies arrive as a result code instead.
            IBGDiagnostics.reportNonFatal(th, "Error capturing SurfaceView: ${th.message.orEmpty()}")
            emitter.onError(th)
        }
    }

/**
 * Draws the bitmap of [pair] on [fullScreenshot] at the surface location of [pair]
 */
internal fun drawOnFullScreenshot(pair: Pair<Bitmap, IntArray>, fullScreenshot: Bitmap) {
    // The location is in screen coordinates and is used directly as the x and y offset into
    // fullScreenshot. For example, [0, 240] places the bitmap's top-left corner at row 240.
    val (dstBitmap, dstSurfaceLocation) = pair

    val dstPaint = Paint()
    // DST_ATOP keeps fullScreenshot's colour wherever it is opaque and shows surface pixels only
    // where it is transparent inside the surface rectangle, with alpha taken from the surface
    // bitmap.
    dstPaint.xfermode =  PorterDuffXfermode(PorterDuff.Mode.DST_ATOP)

    // Draw source on the destination using the paint
    val dstCanvas = Canvas(
        fullScreenshot
    )
    // Draw the source bitmap on the destination bitmap at the surface location
    dstCanvas.drawBitmap(dstBitmap, dstSurfaceLocation[0].toFloat(), dstSurfaceLocation[1].toFloat(), dstPaint)
}

/**
 * Requests a [PixelCopy] of [surfaceView] into [screenshot] on the PixelCopy handler thread
 */
internal fun requestPixelCopy(
    surfaceView: SurfaceView,
    screenshot: Bitmap,
    listener: PixelCopy.OnPixelCopyFinishedListener
) {
    // Passing PixelCopyHandler.handler makes the listener run on that background thread, and
    // starts the thread on first use.
    PixelCopy.request(surfaceView, screenshot, listener, PixelCopyHandler.handler)
}

/**
 * Creates a listener that emits [screenshot] along with [surfaceLocation] on a successful copy,
 * or recycles [screenshot] and emits an error otherwise
 */
internal fun createPixelCopyListener(
    emitter: SingleEmitter<Pair<Bitmap, IntArray>>,
    screenshot: Bitmap,
    surfaceLocation: IntArray
): PixelCopy.OnPixelCopyFinishedListener = PixelCopy.OnPixelCopyFinishedListener { resultCode ->
    if (resultCode == PixelCopy.SUCCESS) {
        // Forwards the same dst bitmap and location array built in captureSurfaceView, now holding
        // the copied pixels.
        emitter.onSuccess(screenshot to surfaceLocation)
    } else {
        // screenshot was written already, need to recycle to free up memory
        screenshot.recycle() // recycle immediately
        // Any code other than SUCCESS, such as a timeout or an invalid source, is reported with
        // its numeric value in the message.
        val exception = Exception(
            "Error capturing SurfaceView via PixelCopy.request, resultCode: $resultCode"
        )
        InstabugSDKLogger.e("IBG-Core", exception.message)
        emitter.onError(exception)
    }
}
