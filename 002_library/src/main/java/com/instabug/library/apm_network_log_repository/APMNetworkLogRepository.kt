package com.instabug.library.apm_network_log_repository

import com.instabug.library.apmokhttplogger.model.OkHttpAPMNetworkLog
import okhttp3.Call

/**
 * Tracks one shared network log per OkHttp call, counting its active callers. Every start should
 * be matched by exactly one end.
 */
internal interface APMNetworkLogRepository {

    /**
     * increment count by 1 and return NetworkLog used for the [call] passed, create new one if not found
     */
    fun start(call: Call): OkHttpAPMNetworkLog

    /**
     * decrement count by 1 and remove wrapper of NetworkLog for the [call] passed, cache it in case NetworkLog finished
     */
    fun end(call: Call, exception: Exception? = null)

    /**
     * return NetworkLog used for the [call] passed, return null if not found
     */
    fun get(call: Call): OkHttpAPMNetworkLog?

    /**
     * get injectable header using [capturedId], return null if network log is not found
     */
    fun getInjectableHeader(call: Call, capturedId: String?): List<Pair<String, String>>?
}
