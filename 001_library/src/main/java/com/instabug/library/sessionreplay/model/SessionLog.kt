package com.instabug.library.sessionreplay.model

import org.json.JSONObject

/**
 * A log of a session as session replay stores it.
 */
internal interface SessionLog {
    val srJsonRep: JSONObject
    val logType: String
}
