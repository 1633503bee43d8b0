/*
 * Turns a network log into a flat JSON object of url, duration, method, headers, bodies and status
 * code. Subclasses override mapToJson to add the fields of their own log type.
 */
package com.instabug.library.networkinterception.model.map

import com.instabug.library.map.Mapper
import com.instabug.library.networkinterception.model.NetworkLogModel
import org.json.JSONObject

/**
 * The JSON form of a [NetworkLogModel]; subclasses add the fields of their own log type.
 */
open class NetworkLogJsonBase : Mapper<NetworkLogModel, JSONObject> {

    override fun map(from: NetworkLogModel): JSONObject = mapToJson(from)

    /**
     * With no request the method, request headers and request body are left out, and the same
     * holds for the response fields; org.json's put with a null value removes the key, so a null
     * body is left out as well.
     */
    open fun mapToJson(from: NetworkLogModel): JSONObject = JSONObject().apply {
        put("url", from.url)
        put("duration", from.durationMus)
        from.request?.let { request ->
            put("method", request.method)
            request.headers?.let { put("request_headers", JSONObject(it)) }
            put("request_body", request.body)
        }
        from.response?.let { response ->
            put("status_code", response.statusCode)
            response.headers?.let { put("response_headers", JSONObject(it)) }
            put("response_body", response.body)
        }
    }
}
