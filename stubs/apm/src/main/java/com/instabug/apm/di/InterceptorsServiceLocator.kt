/* Stand-in for the vendor's separate APM SDK (com.instabug.apm), not served: its sanitizers, lock and logging thread. */
package com.instabug.apm.di

import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.sanitization.Sanitizer
import java.util.concurrent.Executors

object InterceptorsServiceLocator {
    private val apmServiceLocatorLock = Any()

    private val networkLoggingExecutor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "APM-network-logging").apply { isDaemon = true }
    }

    @JvmStatic
    val okHttpSanitizer: Sanitizer<APMNetworkLog>? = null

    @JvmStatic
    fun getGrpcSanitizer(): Sanitizer<APMNetworkLog>? = null

    @JvmStatic
    fun getApmServiceLocatorLock(): Any = apmServiceLocatorLock

    /** Runs the tasks one after another, in the order posted, on one thread. */
    @JvmStatic
    fun postNetworkLoggingTask(task: Runnable) = networkLoggingExecutor.execute(task)
}
