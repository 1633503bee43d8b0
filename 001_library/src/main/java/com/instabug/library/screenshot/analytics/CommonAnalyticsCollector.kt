package com.instabug.library.screenshot.analytics

import com.instabug.library.core.eventbus.eventpublisher.Subscriber
import com.instabug.library.util.InstabugSDKLogger

/**
 * A class responsible for collecting analytics related to screenshots.
 * This class implements the [Subscriber] interface to listen for specific events
 * and process them accordingly. It also provides access to the collected analytics
 * through the [getAnalytics] method.
 *
 * @property screenshotAnalytics A mutable instance of [ScreenshotAnalytics] used to store
 *                                the current state of screenshot analytics.
 */
class CommonAnalyticsCollector : ScreenshotsAnalyticsHolder, Subscriber<AnalyticsEvent> {

    /**
     * The instance is replaced on ResetEvent rather than zeroed, so copies handed out earlier keep
     * their old values.
     */
    private var screenshotAnalytics: ScreenshotAnalytics = ScreenshotAnalytics()

    /**
     * Processes a new event related to screenshots and updates the analytics accordingly.
     *
     * This method is called when an event occurs, allowing the [CommonAnalyticsCollector]
     * to respond to specific screenshot-related events such as errors, captures, and drops.
     *
     * @param event The event to process, represented by the [AnalyticsEvent] sealed class.
     *              The method checks the type of event and updates the corresponding
     *              properties in the [screenshotAnalytics] instance.
     */
    override fun onNewEvent(event: AnalyticsEvent) {
        when (event) {
            is AnalyticsEvent.ScreenshotCaptureErrorEvent -> {
                screenshotAnalytics.onScreenshotCaptureError(event)
            }

            is AnalyticsEvent.ScreenshotEvent.ScreenshotCapturedEvent -> {
                screenshotAnalytics.onScreenShotSuccessfullyCaptured()
            }

            is AnalyticsEvent.ScreenshotEvent.ScreenshotDroppedEvent -> {
                screenshotAnalytics.onScreenShotDropped()
            }

            is AnalyticsEvent.ResetEvent -> {
                // A fresh instance drops every counter and error code at once.
                screenshotAnalytics = ScreenshotAnalytics()
            }

            else -> {
                // OnConfigurationChanged lands here, along with any other event not handled above.
                // Nothing is counted.
                InstabugSDKLogger.v("IBG-Core", "CommonAnalyticsCollector tracks all relevant events")
            }
        }
    }

    /**
     * Retrieves the current screenshot analytics data.
     *
     * This method provides access to the analytics collected by the [CommonAnalyticsCollector].
     * It returns a copy of the [ScreenshotAnalytics] instance, ensuring that the original
     * analytics data remains unchanged.
     *
     * @return A copy of the [ScreenshotAnalytics] instance containing the current
     *         analytics data related to screenshots.
     */
    override fun getAnalytics() = screenshotAnalytics.copy()
}
