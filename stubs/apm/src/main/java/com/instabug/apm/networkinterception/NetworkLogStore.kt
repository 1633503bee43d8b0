/* Stand-in for the vendor's separate APM SDK (com.instabug.apm), not served: the store inserted logs land in. */
package com.instabug.apm.networkinterception

import com.instabug.apm.model.APMNetworkLog

object NetworkLogStore {
    private val stored = mutableListOf<APMNetworkLog>()

    @JvmStatic
    val logs: List<APMNetworkLog>
        get() = synchronized(stored) { stored.toList() }

    @JvmStatic
    fun add(log: APMNetworkLog) {
        synchronized(stored) { stored += log }
    }

    @JvmStatic
    fun clear() {
        synchronized(stored) { stored.clear() }
    }
}
