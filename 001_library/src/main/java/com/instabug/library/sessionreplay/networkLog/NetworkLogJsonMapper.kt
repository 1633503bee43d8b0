/*
 * Builds session-replay JSON for a network log by adding a NETWORK_LOG type tag and the request
 * start time to the shared base mapping.
 */
package com.instabug.library.sessionreplay.networkLog

import com.instabug.library.networkinterception.model.NetworkLogModel
import com.instabug.library.networkinterception.model.map.NetworkLogJsonBase
import org.json.JSONObject

/**
 * @suppress
 *
 * Creates a JSONObject from [NetworkLogModel]
 */
internal class NetworkLogJsonMapper : NetworkLogJsonBase() {
    override fun mapToJson(from: NetworkLogModel): JSONObject {
        // The base fields are filled first, so these puts add keys or overwrite any same-named
        // ones.
        val jsonObj = super.mapToJson(from)
        jsonObj.put("log_type", "NETWORK_LOG")
        jsonObj.put("timestamp", from.startTimestampMs)
        return jsonObj
    }
}
