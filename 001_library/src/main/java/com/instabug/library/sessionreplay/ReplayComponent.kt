/*
 * Bundles what a replay manager is built from; replayDependencies is typed as the upload job, and
 * eventSource as the operation that finalizes a session directory.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.core.eventbus.V3SessionSyncResultEventBus
import com.instabug.library.sessionreplay.configurations.ReplayConfigurations
import com.instabug.library.sessionreplay.monitoring.MonitoringDelegate
import com.instabug.library.util.threading.OrderedExecutorService
import com.instabug.library.visualusersteps.ReproCapturingProxy

/**
 * What a [SessionReplayManager] works with.
 */
internal interface ReplayComponent {
    val eventSource: ReplayEventSource
    val replayDependencies: ReplayDependencyBundle
    val sessionStorage: SessionReplayDirectories
    val logStorageLimiter: LogStorageLimiter
    val executor: OrderedExecutorService
    val replayRepository: ReplayRepository
    val replayConfiguration: ReplayConfigurations
    val replayLifecycle: ReplayLifecycle
    val reproProxy: ReproCapturingProxy
    val monitoringDelegate: MonitoringDelegate
    /**
     * The same bus type the V3 sync job posts closed session ids on.
     */
    val sessionV3EventBus: V3SessionSyncResultEventBus
    val replayDelegate: ReplayDelegate
}
