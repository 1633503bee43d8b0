package com.instabug.library.sessionreplay.model

import org.json.JSONObject

/**
 * Session replay's data about one session: its monitoring analytics.
 */
internal class SRData(val sessionId: String, val monitoring: JSONObject)
