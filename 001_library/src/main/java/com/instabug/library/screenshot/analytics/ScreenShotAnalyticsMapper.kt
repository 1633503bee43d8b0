/*
 * Turns a ScreenshotAnalytics into a JSONObject. It holds the capture and dropped counts under the
 * companion keys, plus a nested object that maps each captured error code to its counter.
 */
package com.instabug.library.screenshot.analytics

import com.instabug.library.map.Mapper
import org.json.JSONObject

class ScreenShotAnalyticsMapper : Mapper<ScreenshotAnalytics, JSONObject> {

    companion object {
        const val screenShotCaptureCount = "stc"
        const val screenShotDroppedCount = "sdc"
        const val capturedErrorCodes = "e"

    }

    override fun map(from: ScreenshotAnalytics): JSONObject {
        return JSONObject().apply {
            put(screenShotCaptureCount, from.screenShotCaptureCount)
            put(screenShotDroppedCount, from.screenShotDroppedCount)

            val errorsObject = JSONObject()
            from.capturedErrorCodes.forEach { errorsObject.put(it.key, it.value) }
            put(capturedErrorCodes, errorsObject)
        }
    }

}
