package com.instabug.library.sessionreplay

import com.instabug.library.OnSessionReplayLinkReady
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.sessionreplay.configurations.ReplayConfigurations
import com.instabug.library.util.extenstions.runOrLogAndReport
import java.util.concurrent.Executor
import java.util.concurrent.Future

/**
 * Forwards to the replay manager, built on first need: events and pending logs only while the
 * feature is on, configuration changes always (a feature turned off still deletes the stored
 * sessions).
 */
internal class FeatureFlagsChecker(
    private val executor: Executor,
    private val managerFactory: () -> ReplayState,
    private val configurations: ReplayConfigurations
) : ReplayState, ReplayHandle {

    private var manager: ReplayState? = null

    private fun forward(build: Boolean, action: (ReplayState?) -> Unit) = executor.execute {
        runCatching {
            if (manager == null && (build || configurations.isEnabled)) manager = managerFactory()
            action(manager)
        }.runOrLogAndReport("Failure while forwarding to SR manager", tag = "IBG-SR")
    }

    override fun onNewEvent(event: IBGSdkCoreEvent) = forward(false) { it?.onNewEvent(event) }

    override fun onFeatureConfigurationsChanged() = forward(true) { it?.onFeatureConfigurationsChanged() }

    override fun setPendingLog(future: Future<*>) = forward(false) { it?.setPendingLog(future) }

    override fun requestSessionReplayLink(listener: OnSessionReplayLinkReady) = forward(false) {
        it?.requestSessionReplayLink(listener) ?: listener.onSessionReplayLinkReady(null)
    }
}
