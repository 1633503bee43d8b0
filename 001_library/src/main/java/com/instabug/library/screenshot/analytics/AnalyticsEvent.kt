package com.instabug.library.screenshot.analytics

/**
 * Sealed class representing different types of events related to screenshots in the application.
 * This class is used to categorize various events during the screenshot process,
 * including successful capture, capture errors, reset events.
 */
sealed class AnalyticsEvent {
    /**
     * Represents an event related to actions performed on screenshots.
     *
     * @property ScreenshotCapturedEvent An event indicating that a screenshot has been captured successfully.
     * @property ScreenshotDroppedEvent An event indicating that a screenshot has been dropped.
     */
    sealed class ScreenshotEvent : AnalyticsEvent() {
        object ScreenshotCapturedEvent : ScreenshotEvent()
        object ScreenshotDroppedEvent : ScreenshotEvent()
        /**
         * ProductAnalyticsCollector uses this event to re-check the repro flags.
         * CommonAnalyticsCollector only logs it.
         */
        object OnConfigurationChanged : ScreenshotEvent()
    }

    /**
     * Represents an event indicating that an error occurred during a screen capture operation.
     *
     * @property errorCode A code representing the specific error that occurred.
     * @property cause An optional exception that caused this error.
     * @property reportNonFatal A flag indicating whether the error should be reported as a non-fatal.
     */
    class ScreenshotCaptureErrorEvent(val errorCode: String, val cause: Throwable?, val reportNonFatal: Boolean) :
        AnalyticsEvent()

    /**
     * This event clears the counters in CommonAnalyticsCollector, and the error counts and stored
     * flag states in ProductAnalyticsCollector.
     */
    object ResetEvent : AnalyticsEvent()

}
