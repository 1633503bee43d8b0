/*
 * Hands out the ScreenshotAnalytics object that its implementer holds.
 */
package com.instabug.library.screenshot.analytics

interface ScreenshotsAnalyticsHolder {
    fun getAnalytics(): ScreenshotAnalytics
}
