package com.instabug.library.featuresflags.mappers

import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns the flags [{key: dark, value: on}, {key: beta}] into the object {dark: on, beta: null}.
 */
internal fun featuresFlagsAsJson(featuresFlags: JSONArray): JSONObject = JSONObject().apply {
    for (i in 0 until featuresFlags.length()) {
        val flag = featuresFlags.getJSONObject(i)
        put(flag.getString("key"), flag.opt("value") ?: JSONObject.NULL)
    }
}
