/*
 * Saves one screenshot log for the running session.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.sessionreplay.model.ScreenshotLog

internal interface ScreenshotStorage {
    fun saveScreenshot(log: ScreenshotLog)
}
