/*
 * Wraps one network log as a session-replay entry of type NETWORK_LOG, whose JSON comes from the
 * supplied mapper.
 */
package com.instabug.library.sessionreplay.networkLog

import com.instabug.library.map.Mapper
import com.instabug.library.networkinterception.model.NetworkLogModel
import com.instabug.library.sessionreplay.model.SessionLog
import org.json.JSONObject

internal class NetworkLogEntry(
    networkLogModel: NetworkLogModel,
    mapper: Mapper<NetworkLogModel, JSONObject>
) : SessionLog {
    /**
     * Mapping runs once, on the first read of srJsonRep, and that object is reused afterwards.
     */
    private val jsonRep: JSONObject by lazy { mapper.map(networkLogModel) }

    private val startTimestamp: Long = networkLogModel.startTimestampMs

    override val srJsonRep: JSONObject
        get() = jsonRep

    override val logType: String
        get() = "NETWORK_LOG"
}
