/*
 * Runs once per session start: the listener decides on each OFFLINE session, and each refused one
 * loses its files, its metadata row and its monitoring analytics, in that order. Any exception
 * stops the pass, and the exception is logged and reported.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.SessionSyncListener
import com.instabug.library.sessionV3.cache.SessionCacheManager
import com.instabug.library.sessionV3.configurations.V3SessionConfigurations
import com.instabug.library.sessionreplay.monitoring.MonitoringService
import com.instabug.library.util.extenstions.runOrLogAndReport

/**
 * When a session starts, puts each ended (OFFLINE) session to the app's sync listener and deletes
 * those it refuses, with their monitoring analytics.
 */
internal class ReplayDependencies(
    sessionCacheManager: SessionCacheManager,
    private val syncListener: SessionSyncListener,
    private val repository: ReplayRepository,
    private val directories: SessionReplayDirectories,
    private val deleteOperationFactory: (String) -> DeleteSessionFilesOperation,
    private val monitoringService: MonitoringService,
    sessionConfigurations: V3SessionConfigurations
) : ReplayDelegate {

    override fun onSessionStarted() {
        runCatching {
            val refused = repository.getByStatuses("OFFLINE").map { it.suuid }
                .filterNot { syncListener.onSessionReadyToSync(it) }
            refused.forEach { id ->
                directories.submitOnSessionReplayDirectory(deleteOperationFactory(id)).get()
                repository.delete(id)
            }
            // One call covers all refused ids, and it is made even when the list is empty.
            monitoringService.delete(refused)
        }.runOrLogAndReport("Failure while evaluating stored SR sessions", tag = "IBG-SR")
    }
}
