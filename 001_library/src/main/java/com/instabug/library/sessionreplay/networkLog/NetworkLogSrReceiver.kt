/*
 * Takes completed network logs from the interception layer, hands each to the session-replay
 * collector as a NetworkLogEntry, then logs a diagnostics event chosen by client id. Any exception
 * from either step is caught, reported through InstabugCore and logged under IBG-SR, so it never
 * reaches the dispatcher.
 */
package com.instabug.library.sessionreplay.networkLog

import com.instabug.library.core.InstabugCore
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.logscollection.LogsCollectable
import com.instabug.library.map.Mapper
import com.instabug.library.networkinterception.dispatch.NetworkLogReceiver
import com.instabug.library.networkinterception.model.NetworkLogModel
import com.instabug.library.sessionreplay.model.SessionLog
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.extenstions.constructErrorMessage
import org.json.JSONObject

internal class NetworkLogSrReceiver(
    private val srLogReceiver: LogsCollectable<SessionLog>,
    private val mapper: Mapper<NetworkLogModel, JSONObject>
) : NetworkLogReceiver {
    /**
     * Start notifications are ignored; only created logs are forwarded.
     */
    override fun onNetworkRequestStarted(reference: Any) {}

    override fun onNetworkLogCreated(reference: Any, model: NetworkLogModel) {
        // If forwarding throws, reportAsEvent is skipped, so that request records no diagnostics
        // event.
        runCatching {
            srLogReceiver(NetworkLogEntry(model, mapper))
            reportAsEvent(model)
        }.onFailure {
            val message = "Failed to dispatch network log to Session replay"
            val debugMessage = null.constructErrorMessage(it)
            InstabugCore.reportError(it, debugMessage)
            InstabugSDKLogger.e("IBG-SR", message, it)
        }
    }

    // Client ids: 0 and 1 are OkHttp, 2 is HttpURLConnection
    private fun reportAsEvent(model: NetworkLogModel) = IBGDiagnostics.logEvent(
        when (model.clientId) {
            // Ids 0 and 1 share one event; any id other than 0, 1 or 2 falls to the other-client
            // event.
            0,
            1 -> SESSION_REPLAY_STORE_RECEIVED_OKHTTP

            2 -> SESSION_REPLAY_STORE_RECEIVED_URL_CONNECTION
            else -> SESSION_REPLAY_STORE_RECEIVED_OTHER_NETWORK_CLIENT
        }
    )

    /**
     * Event names passed to IBGDiagnostics.logEvent, one per client group.
     */
    companion object {
        private const val SESSION_REPLAY_STORE_RECEIVED_OKHTTP = "sr_store_received_okhttp"
        private const val SESSION_REPLAY_STORE_RECEIVED_URL_CONNECTION =
            "sr_store_received_urlconnection"
        private const val SESSION_REPLAY_STORE_RECEIVED_OTHER_NETWORK_CLIENT =
            "sr_store_received_other_network_client"
    }
}
