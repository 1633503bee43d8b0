package com.instabug.library.screenshot.instacapture

import android.app.Activity
import com.instabug.library.screenshot.ScreenshotCaptor

/**
 * A screenshot of [activity]'s window, delivered to [listener].
 */
class ScreenshotRequest(
    val activity: Activity,
    val listener: ScreenshotCaptor.CapturingCallback
)
