package com.instabug.library.sessionreplay

import com.instabug.library.sessionreplay.configurations.ReplayConfigurations
import com.instabug.library.util.extenstions.runOrLogAndReport
import com.instabug.library.util.threading.PoolProvider
import java.util.concurrent.TimeUnit

/**
 * For hybrid apps, whose sync listener is set from another runtime after the session starts: the
 * stored sessions are put to the listener a few seconds later, while the feature is still on.
 */
internal class PeriodicReplayDelegate(
    private val dependencies: ReplayDependencies,
    private val configurations: ReplayConfigurations,
    private val pool: PoolProvider
) : ReplayDelegate {

    override fun onSessionStarted() {
        pool.scheduledExecutor.schedule({
            if (configurations.isEnabled) {
                runCatching { dependencies.onSessionStarted() }
                    .runOrLogAndReport("Failure while evaluating stored SR sessions", tag = "IBG-SR")
            }
        }, DELAY_SECONDS, TimeUnit.SECONDS)
    }

    private companion object {
        const val DELAY_SECONDS = 3L
    }
}
