package com.instabug.library.model.v3Session

import org.json.JSONObject

/**
 * A feature's data about one V3 session, under the feature's key.
 */
data class IBGSessionData(val featureKey: String, val data: JSONObject)
