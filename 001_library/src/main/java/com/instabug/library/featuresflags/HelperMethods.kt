/*
 * Renders one flag object as "key -> value", or as the key alone when its value is missing or
 * empty.
 */
package com.instabug.library.featuresflags

import org.json.JSONObject

internal object HelperMethods {

    @JvmStatic
    fun formatFeatureFlag(ibgFeatureFlag: JSONObject): String {
        // For {"key":"beta"} optString gives null, so the result is "beta"; get("key") throws if
        // the key is missing.
        return if (!ibgFeatureFlag
                .optString("value", null).isNullOrEmpty()
        ) {
            "${ibgFeatureFlag.get("key")} -> ${ibgFeatureFlag.get("value") ?: "null"}"
        } else {
            "${ibgFeatureFlag.get("key")}"
        }
    }
}
