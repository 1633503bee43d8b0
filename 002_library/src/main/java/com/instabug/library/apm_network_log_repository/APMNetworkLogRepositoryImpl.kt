/*
 * Shares one network log per OkHttp Call and counts how many callers have started it, so
 * overlapping users of the same call write into the same log. start reuses an existing entry and
 * raises its count, or creates a new wrapper with count 1. end lowers the count, and when the last
 * caller ends it stores the log and drops the entry. Each operation locks on the Call itself, so
 * work on one Call is serialized while different Calls run in parallel.
 */
package com.instabug.library.apm_network_log_repository

import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.APMNetworkLogWrapper
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.apmokhttplogger.model.OkHttpAPMNetworkLog
import com.instabug.library.apmokhttplogger.model.OkHttpAPMNetworkLogWrapper
import com.instabug.library.diagnostics.IBGDiagnostics
import java.util.Collections
import java.util.WeakHashMap
import okhttp3.Call

internal class APMNetworkLogRepositoryImpl(
    private val sanitizerProvider: () -> Sanitizer<APMNetworkLog>,
) : APMNetworkLogRepository {

    /**
     * Keyed weakly by Call, so an entry whose call is never ended is dropped once the Call is
     * garbage collected. The map is synchronized, as the per-call locks do not guard it.
     */
    private val modelsMap: MutableMap<Call, NetworkLogWithCounter> = Collections.synchronizedMap(WeakHashMap())

    override fun start(call: Call): OkHttpAPMNetworkLog {
        return synchronized(call) {
            val networkLogWithCounter = modelsMap[call]

            // For example, two starts give count 2; the first end takes it to 1, and the second
            // end stores and removes the log.
            networkLogWithCounter?.getAndIncrementCount() ?: startNew(call)
        }
    }

    override fun end(call: Call, exception: Exception?) {
        synchronized(call) {
            val networkLogWithCounter = modelsMap[call]

            if (networkLogWithCounter == null) {
                // Ending an unknown or already removed call is reported, not thrown, and leaves
                // the map unchanged.
                reportIllegalStateNonFatal("Ending NetworkLog without starting it")
                return
            }

            if (networkLogWithCounter.count > 1) {
                networkLogWithCounter.count--
            } else if (networkLogWithCounter.count == 1) {
                cacheAndRemoveInMemoryNetworkLog(call, networkLogWithCounter.networkLog, exception)
            } else {
                // A count of zero or below only gets reported, and the entry stays in the map.
                reportIllegalStateNonFatal("Illegal NetworkLog callers count: ${networkLogWithCounter.count}")
            }
        }
    }

    override fun get(call: Call): OkHttpAPMNetworkLog? {
        return synchronized(call) {
            modelsMap[call]?.networkLog
        }
    }

    override fun getInjectableHeader(call: Call, capturedId: String?): List<Pair<String, String>>? {
        return synchronized(call) {
            modelsMap[call]?.networkLog?.getInjectableHeader(capturedId)
        }
    }

    /**
     * This runs inside the caller's lock on the Call, so no other thread can add an entry between
     * the lookup and this put.
     */
    private fun startNew(call: Call): OkHttpAPMNetworkLog {
        return OkHttpAPMNetworkLogWrapper().also {
            modelsMap[call] = NetworkLogWithCounter(it, 1)
        }
    }

    private fun NetworkLogWithCounter.getAndIncrementCount(): OkHttpAPMNetworkLog {
        count++
        return networkLog
    }

    /**
     * The log is inserted before the entry is removed, and a sanitizer is fetched from the
     * provider for each insert.
     */
    private fun cacheAndRemoveInMemoryNetworkLog(call: Call, networkLog: OkHttpAPMNetworkLogWrapper, exception: Exception?) {
        (networkLog as APMNetworkLogWrapper).insert(exception, sanitizerProvider())
        modelsMap.remove(call)
    }

    private fun reportIllegalStateNonFatal(message: String) {
        IBGDiagnostics.reportNonFatal(IllegalStateException(message), message)
    }
}
