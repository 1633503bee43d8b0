/*
 * Keeps only the last added JSON object; aggregate returns it, or null if nothing was added.
 */
package com.instabug.library.internal.filestore

import org.json.JSONObject

internal class JSONObjectAggregator : DataAggregator<JSONObject?> {

    private var jsonObject: JSONObject? = null
    override fun add(data: JSONObject) {
       jsonObject = data
    }

    override fun aggregate(): JSONObject? = jsonObject
}
