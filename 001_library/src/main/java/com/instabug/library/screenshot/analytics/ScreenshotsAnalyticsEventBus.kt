package com.instabug.library.screenshot.analytics

import com.instabug.library.core.eventbus.instabugeventbus.InstabugEventBus

/**
 * Screenshot capture outcomes and configuration changes, for the analytics collectors.
 */
object ScreenshotsAnalyticsEventBus : InstabugEventBus<AnalyticsEvent>()
