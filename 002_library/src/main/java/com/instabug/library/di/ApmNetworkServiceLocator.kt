/*
 * Lazily holds one shared network log repository and builds latency span event listeners that all
 * write to it.
 */
package com.instabug.library.di

import com.instabug.apm.di.InterceptorsServiceLocator
import com.instabug.library.apm_network_log_repository.NetworkLogRepository
import com.instabug.library.apm_network_log_repository.NetworkLogRepositoryImpl
import com.instabug.library.apm_okhttp_event_listener.NetworkEventListener
import com.instabug.library.apm_okhttp_event_listener.NetworkLatencySpanMapper
import com.instabug.library.apm_okhttp_event_listener.NetworkLatencySpansListener

object ApmNetworkServiceLocator {
    //region Network log repository
    @Volatile
    private var networkLogRepository: NetworkLogRepository? = null

    /**
     * Double-checked locking: the volatile field is read without a lock, then checked again inside
     * the lock shared with InterceptorsServiceLocator, so concurrent callers create only one
     * repository.
     */
    @JvmStatic
    fun getNetworkLogRepository(): NetworkLogRepository {
        return networkLogRepository ?: synchronized(InterceptorsServiceLocator.getApmServiceLocatorLock()) {
            // The sanitizer is passed as a reference, so it is read each time it is invoked, not
            // here.
            networkLogRepository ?: NetworkLogRepositoryImpl(InterceptorsServiceLocator::okHttpSanitizer)
                .also { networkLogRepository = it }
        }
    }
    //endregion

    //region Apm event listener
    @JvmStatic
    fun createApmEventListener(): NetworkEventListener {
        // Returns a new listener on each call, with its own mapper but the shared repository.
        return NetworkLatencySpansListener(
            InterceptorsServiceLocator::postNetworkLoggingTask,
            NetworkLatencySpanMapper(),
            getNetworkLogRepository()
        )
    }
    //endregion

}
