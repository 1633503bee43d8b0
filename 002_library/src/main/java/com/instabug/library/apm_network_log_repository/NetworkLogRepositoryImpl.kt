package com.instabug.library.apm_network_log_repository

import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.sanitization.Sanitizer
import com.instabug.library.apmokhttplogger.model.OkHttpApmNetworkLog
import com.instabug.library.apmokhttplogger.model.OkHttpApmNetworkLogWrapper
import com.instabug.library.diagnostics.IBGDiagnostics
import okhttp3.Call
import java.util.Collections
import java.util.WeakHashMap

/**
 * A class that is responsible for keeping track of target network calls and provides logs for each one of them
 */

internal class NetworkLogRepositoryImpl(
    private val sanitizerProvider: () -> @JvmWildcard Sanitizer<APMNetworkLog>?
) : NetworkLogRepository {

    /**
     * Keys are held weakly, so a call that is dropped without ever being ended does not keep its
     * log alive in this map. The map is synchronized, as the per-call locks do not guard it.
     */
    private val logsByCall: MutableMap<Call, CallLogState> = Collections.synchronizedMap(WeakHashMap())

    /**
     * A new entry starts with one caller, so the first matching end finishes the log.
     */
    private fun createLog(call: Call): OkHttpApmNetworkLog =
        OkHttpApmNetworkLogWrapper().also { logsByCall[call] = CallLogState(it, 1) }

    private fun retainLog(state: CallLogState): OkHttpApmNetworkLog {
        state.count += 1
        return state.networkLog
    }

    /**
     * The log is inserted before its entry is removed, so a concurrent lookup under the same call
     * lock still sees it until insertion is done.
     */
    private fun finishLog(call: Call, wrapper: OkHttpApmNetworkLogWrapper, e: Exception?) {
        wrapper.insert(e, sanitizerProvider())
        logsByCall.remove(call)
    }

    private fun reportError(message: String) {
        val error = IllegalStateException(message)
        IBGDiagnostics.reportNonFatal(error, message)
    }

    /**
     * Every method locks on the call itself, so different calls never block each other while one
     * call's start and end stay ordered.
     */
    override fun createNetworkLog(call: Call): OkHttpApmNetworkLog? = synchronized(call) {
        // A second start for a tracked call shares the existing log and adds a caller instead of
        // replacing it.
        logsByCall[call]?.let(::retainLog) ?: createLog(call)
    }

    /**
     * Only the last of N starters inserts the log; with count 3, two ends just decrement and the
     * third finishes it. An exception from an earlier end is kept for the insert.
     */
    override fun end(call: Call, e: Exception?): Unit = synchronized(call) {
        logsByCall[call]?.let {
            when {
                it.count > 1 -> { it.exception = e ?: it.exception; --it.count }
                it.count == 1 -> finishLog(call, it.networkLog, e ?: it.exception)
                else -> reportError("Illegal NetworkLog callers count: ${it.count}")
            }
        } ?: reportError("Ending NetworkLog without starting it")
    }

    override fun findNetworkLog(call: Call): OkHttpApmNetworkLog? =
        synchronized(call) { logsByCall[call]?.networkLog }

    /**
     * NOTE: This function is synchronized on the call, like [end]
     */
    override fun getExternalTraceHeaders(
        call: Call,
        capturedTraceparent: String?
    ): MutableList<Pair<String, String>>? = synchronized(call) {
        logsByCall[call]?.networkLog?.getInjectableHeader(capturedTraceparent)
    }
}
