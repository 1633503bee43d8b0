/*
 * Holds the counters for captured screenshots, dropped screenshots and error codes, each kept as
 * an AtomicInteger. Collectors call the on* methods as events arrive and hand out copy()
 * snapshots. adjustErrorCodes merges extra codes in before reporting.
 */
package com.instabug.library.screenshot.analytics

import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.screenshot.analytics.ibgthrowables.UnknownExceptionThrowable
import java.util.concurrent.atomic.AtomicInteger

class ScreenshotAnalytics(
    private val _screenShotCaptureCount: AtomicInteger = AtomicInteger(),
    private val _screenShotDroppedCount: AtomicInteger = AtomicInteger(),
    private val _capturedErrorCodes: MutableMap<String, AtomicInteger> = mutableMapOf()
) {

    val screenShotCaptureCount: Int
        get() = _screenShotCaptureCount.get()

    val screenShotDroppedCount: Int
        get() = _screenShotDroppedCount.get()

    /**
     * Returns the live backing map, not a copy, so changes made by callers affect this instance.
     */
    val capturedErrorCodes: MutableMap<String, AtomicInteger>
        get() = _capturedErrorCodes

    fun onScreenShotSuccessfullyCaptured() {
        _screenShotCaptureCount.incrementAndGet()
    }

    fun onScreenShotDropped() {
        _screenShotDroppedCount.incrementAndGet()
    }

    fun onScreenshotCaptureError(error: AnalyticsEvent.ScreenshotCaptureErrorEvent) {
        if (error.reportNonFatal) {
            // A missing cause is replaced by UnknownExceptionThrowable, so a non-fatal is still
            // reported.
            val cause =
                error.cause ?: UnknownExceptionThrowable("An error happened due to unknown exception", null)
            IBGDiagnostics.reportNonFatal(cause, "Unknown exception happened", 0)
        }

        // The first time a code appears it gets a zero counter, which the next line raises to 1.
        // Each later occurrence adds 1.
        if (!_capturedErrorCodes.contains(error.errorCode)) {
            _capturedErrorCodes[error.errorCode] = AtomicInteger()
        }
        _capturedErrorCodes[error.errorCode]?.incrementAndGet()
    }

    /**
     * Builds new counters and a new map, so later events on this instance leave the copy
     * unchanged.
     */
    fun copy(): ScreenshotAnalytics {
        return ScreenshotAnalytics(
            AtomicInteger(screenShotCaptureCount),
            AtomicInteger(screenShotDroppedCount),
            _capturedErrorCodes.mapValues { AtomicInteger(it.value.get()) }.toMutableMap()
        )
    }

    fun adjustErrorCodes(productsErrorCodes: Map<String, AtomicInteger>) {
        // Codes that already exist are replaced, not summed, so product counts override captured
        // counts.
        _capturedErrorCodes.putAll(productsErrorCodes)
    }
}
