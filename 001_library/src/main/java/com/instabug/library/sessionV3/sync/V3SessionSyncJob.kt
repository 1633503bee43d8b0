/*
 * Gathers the cached sessions that are neither running nor in flight, adds the features' data to
 * them, uploads them as a multipart JSON file and, on success, clears them everywhere. The whole
 * sync runs as a task on the ordered executor, and the callbacks return to that executor through
 * finish, so the in-flight set is only touched from those tasks. A failed upload only releases the
 * ids, so the next start sends them again.
 */
package com.instabug.library.sessionV3.sync

import com.instabug.library.Instabug
import com.instabug.library.InstabugNetworkJob
import com.instabug.library.core.eventbus.V3SessionSyncResultEventBus
import com.instabug.library.model.v3Session.IBGSessionMapper
import com.instabug.library.networkv2.INetworkManager
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.FileToUpload
import com.instabug.library.networkv2.request.Request
import com.instabug.library.sessionV3.cache.SessionCacheManager
import com.instabug.library.sessionV3.di.SessionV3Module
import com.instabug.library.sessionV3.manager.SessionV3Manager
import com.instabug.library.sessionV3.model.SessionIdsState
import com.instabug.library.sessionV3.providers.FeatureSessionDataControllerHost
import com.instabug.library.util.extenstions.logVerbose
import com.instabug.library.util.extenstions.runOrLogAndReport
import com.instabug.library.util.threading.OrderedExecutorService
import java.io.File

/**
 * Sends every stored session but the running one to the backend as one JSON file, each with the
 * features' data for it under their keys; once the backend accepts them they leave the cache, the
 * features drop their data and the ids are posted as closed.
 */
internal class V3SessionSyncJob(
    private val cacheManager: SessionCacheManager,
    private val networkManager: INetworkManager,
    private val syncResultBus: V3SessionSyncResultEventBus,
    private val executor: OrderedExecutorService,
    private val featureDataHosts: List<FeatureSessionDataControllerHost>
) : InstabugNetworkJob() {

    /**
     * Ids whose request is still pending; a start that comes before the response skips them
     * instead of sending them twice.
     */
    private val sending = mutableSetOf<String>()

    override fun start() = executor.execute(SessionV3Module.EXECUTOR_KEY) {
        runCatching { sync() }.runOrLogAndReport("Failed to sync V3 sessions")
    }

    private fun sync() {
        val runningId = SessionV3Manager.currentSession?.id
        val sessions = cacheManager.querySessions().filter { it.id != runningId && it.id !in sending }
        val context = Instabug.getApplicationContext()
        // Nothing is written or sent when no session qualifies or no application context exists.
        if (sessions.isEmpty() || context == null) return
        val ids = sessions.map { it.id }
        val file = File(context.cacheDir, "v3_sessions_${System.nanoTime()}.json")
        val json = IBGSessionMapper.toJson(sessions)
        // Each feature's data lands under its own key in the JSON object at the id's position in
        // ids, which relies on toJson keeping the sessions' order.
        featureDataHosts.flatMap { it.sessionDataController.collectSessionsData(ids).entries }.forEach { (id, data) ->
            json.getJSONObject(ids.indexOf(id)).put(data.featureKey, data.data)
        }
        file.writeText(json.toString())
        // Marked in flight only after the file is written, so a write failure leaves nothing
        // marked.
        sending += ids
        val request = Request.Builder()
            .endpoint(ENDPOINT)
            .method("POST")
            .type(Request.TYPE_MULTIPART)
            .fileToUpload(FileToUpload("sessions", file.name, file.path, "application/json"))
            .build()
        networkManager.doRequest(FEATURE, Request.TYPE_MULTIPART, request, object : Request.Callbacks<RequestResponse, Throwable> {
            override fun onSucceeded(response: RequestResponse?) = finish(ids, file) {
                cacheManager.deleteSessions(ids)
                featureDataHosts.forEach { it.sessionDataController.dropSessionData(ids) }
                "V3 sessions synced: $ids".logVerbose()
                syncResultBus.post(SessionIdsState.Closed(ids))
            }

            override fun onFailed(error: Throwable?) = finish(ids, file) {
                "V3 sessions sync failed, kept for the next one: ${error?.message}".logVerbose()
            }
        })
    }

    /**
     * Runs on the executor, so the in-flight set changes on the same queue as sync; the temporary
     * file is deleted whether the upload succeeded or not.
     */
    private fun finish(ids: List<String>, file: File, then: () -> Unit) = executor.execute(SessionV3Module.EXECUTOR_KEY) {
        sending -= ids.toSet()
        file.delete()
        then()
    }

    private companion object {
        const val FEATURE = "V3Sessions"
        const val ENDPOINT = "/sessions/v3"
    }
}
