/*
 * Parses a string into a JSONObject, giving null for null input or for any parse failure.
 */
package com.instabug.library.util.extenstions

import org.json.JSONObject

fun parseJsonObjectOrNull(json: String?): JSONObject? =
    json?.let { runCatching { JSONObject(it) }.getOrNull() }
