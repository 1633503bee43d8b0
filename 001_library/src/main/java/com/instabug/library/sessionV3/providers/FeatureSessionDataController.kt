/*
 * Lets a feature collect or drop its per-session data, keyed by session ID, on a worker thread;
 * session replay data defaults to none.
 */
package com.instabug.library.sessionV3.providers

import androidx.annotation.WorkerThread
import com.instabug.library.model.v3Session.IBGSessionData
import com.instabug.library.sessionreplay.model.SRData

internal interface FeatureSessionDataController {
    @WorkerThread
    fun collectSessionsData(sessionsIds: List<String>): Map<String, IBGSessionData>

    @WorkerThread
    fun dropSessionData(sessionsIds: List<String>)

    @WorkerThread
    fun collectSessionReplayData(sessionId: String): SRData? = null
}
