package com.instabug.library.diagnostics.customtraces

import com.instabug.library.diagnostics.IBGDiagnostics
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Custom traces taken before the SDK is enabled wait here until [flushTraces] hands them to the
 * diagnostics, each once.
 */
object IBGPendingTraceHandler {
    private val pendingTraces = ConcurrentLinkedQueue<String>()

    @JvmStatic
    fun addPendingTrace(name: String, startTimeMillis: Long, endTimeMillis: Long) {
        pendingTraces += "$name: ${endTimeMillis - startTimeMillis} ms"
    }

    @JvmStatic
    fun flushTraces() {
        generateSequence { pendingTraces.poll() }.forEach { IBGDiagnostics.logEvent("trace $it") }
    }
}
