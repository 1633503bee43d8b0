/*
 * Walks the READY_FOR_SYNC sessions one by one, uploading each existing file with a blocking
 * request and deleting it once accepted. A session's directory and row are removed only when every
 * remaining file went through, so a retry sends only what is left.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.InstabugNetworkJob
import com.instabug.library.networkv2.INetworkManager
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.library.sessionreplay.configurations.ReplayConfigurations
import com.instabug.library.util.extenstions.runOrLogAndReport
import com.instabug.library.util.threading.PoolProvider
import java.io.File
import java.util.concurrent.CompletableFuture

/**
 * The sync job: uploads the files of the sessions READY_FOR_SYNC, deleting each file once the
 * backend took it, and the session's directory and row once all were taken. A failed upload keeps
 * the session for the next run.
 */
internal class ReplayDependencyBundle(
    private val networkManager: INetworkManager,
    private val repository: ReplayRepository,
    private val directories: SessionReplayDirectories,
    private val configurations: ReplayConfigurations
) : InstabugNetworkJob() {

    /**
     * Posted as an ordered IO task under one key, with failures logged and reported rather than
     * thrown.
     */
    override fun start() = PoolProvider.postOrderedIOTask("SR-sync") {
        runCatching { sync() }.runOrLogAndReport("Failure while syncing SR sessions", tag = "IBG-SR")
    }

    private fun sync() {
        // While the feature is off, sessions stay stored untouched.
        if (!configurations.isEnabled) return
        val parent = directories.filesDirectory ?: return
        for (info in repository.getByStatuses("READY_FOR_SYNC")) {
            val directory = SessionDirectory(info.suuid, parent)
            // all stops at the first failure: if the logs upload fails, the archive is not tried.
            // With neither file present the list is empty, all yields true and the session is
            // deleted.
            val uploaded = listOf(SessionDirectory::logsCopyFile, SessionDirectory::screenshotsZipFile)
                .filter { it(directory).exists() }
                .all { upload(info to directory, it) }
            if (uploaded) {
                directories.submitOnSessionReplayDirectory(DeleteSessionFilesOperation(info.suuid)).get()
                repository.delete(info.suuid)
            }
        }
    }

    private fun upload(composite: Pair<SessionInfo, SessionDirectory>, fileGetter: (SessionDirectory) -> File): Boolean {
        // When no request can be built, this counts as a failed upload, so the session is kept.
        val request = SessionRequestFactory.buildUploadRequest(composite, fileGetter, ENDPOINT) ?: return false
        // Turns the callbacks into a blocking result, so the sync thread waits for each upload.
        val result = CompletableFuture<Boolean>()
        networkManager.doRequest("SR", Request.TYPE_MULTIPART, request, object : Request.Callbacks<RequestResponse, Throwable> {
            override fun onSucceeded(response: RequestResponse?) {
                result.complete(true)
            }

            override fun onFailed(error: Throwable?) {
                result.complete(false)
            }
        })
        return result.get().also { if (it) fileGetter(composite.second).delete() }
    }

    private companion object {
        const val ENDPOINT = "/session_replay/:session_id"
    }
}
