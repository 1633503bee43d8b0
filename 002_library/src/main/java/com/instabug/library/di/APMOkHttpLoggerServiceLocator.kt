/*
 * Builds the objects that capture OkHttp network latency for APM. Each captor is new, but every
 * captor shares one repository that is created on first use.
 */
package com.instabug.library.di

import com.instabug.apm.di.InterceptorsServiceLocator
import com.instabug.library.apm_network_log_repository.APMNetworkLogRepository
import com.instabug.library.apm_network_log_repository.APMNetworkLogRepositoryImpl
import com.instabug.library.apm_okhttp_event_listener.NetworkLatencyEventCaptor
import com.instabug.library.apm_okhttp_event_listener.NetworkLatencyEventCaptorImpl
import com.instabug.library.apm_okhttp_event_listener.NetworkLatencySpansMapper

object APMOkHttpLoggerServiceLocator {
    @JvmStatic
    internal fun getNewNetworkLatencyEventCaptor(): NetworkLatencyEventCaptor {
        // Reading networkLogRepository here creates the shared repository if it does not exist
        // yet.
        return NetworkLatencyEventCaptorImpl(
            InterceptorsServiceLocator::postNetworkLoggingTask,
            NetworkLatencySpansMapper(),
            networkLogRepository
        )
    }

    /**
     * Volatile lets other threads see a published repository on the unlocked first read.
     */
    @Volatile
    private var cachedNetworkLogRepository: APMNetworkLogRepository? = null

    // Created lazily, with double-checked locking on the shared APM lock.
    @JvmStatic
    val networkLogRepository: APMNetworkLogRepository
        get() = cachedNetworkLogRepository ?: synchronized(com.instabug.apm.di.InterceptorsServiceLocator.apmServiceLocatorLock) {
            // Checks again inside the lock, so a thread that waited reuses the instance another
            // thread just built.
            cachedNetworkLogRepository ?: APMNetworkLogRepositoryImpl(InterceptorsServiceLocator::okHttpSanitizer).also {
                cachedNetworkLogRepository = it
            }
        }
}
