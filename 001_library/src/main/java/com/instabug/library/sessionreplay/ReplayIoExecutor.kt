package com.instabug.library.sessionreplay

import com.instabug.library.SessionSyncListener
import com.instabug.library.sessionreplay.configurations.ReplayConfigurations
import com.instabug.library.util.extenstions.getOrLogAndReport
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/**
 * Asks the app's [SessionSyncListener], on an IO thread and for at most 5 seconds, whether a
 * session is sent; nothing is sent while the feature is off; without a listener, or when it fails
 * or takes too long, the session is sent.
 */
internal class ReplayIoExecutor(
    private val ioExecutor: ExecutorService,
    private val configurations: ReplayConfigurations,
    private val listenerGetter: () -> SessionSyncListener?
) : SessionSyncListener {

    override fun onSessionReadyToSync(sessionId: String): Boolean {
        if (!configurations.isEnabled) return false
        val listener = listenerGetter() ?: return true
        return runCatching {
            ioExecutor.submit(Callable { listener.onSessionReadyToSync(sessionId) }).get(5, TimeUnit.SECONDS)
        }.getOrLogAndReport(true, "Failure while asking the session sync listener", tag = "IBG-SR")
    }
}
