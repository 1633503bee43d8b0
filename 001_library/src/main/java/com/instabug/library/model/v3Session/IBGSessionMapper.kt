/*
 * Turns V3 sessions into a foreground-start core event and into a JSON array holding one object
 * per session.
 */
package com.instabug.library.model.v3Session

import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import org.json.JSONArray
import org.json.JSONObject

object IBGSessionMapper {
    fun getAsForegroundStartEvent(session: IBGSession) =
        IBGSdkCoreEvent.V3Session.V3StartedInForeground(session.id, session.startTime.value, session.partialId)

    /**
     * partialId is a UInt and is widened with toLong, so values above Int.MAX_VALUE stay positive:
     * 3000000000u is written as 3000000000.
     */
    fun toJson(sessions: List<IBGSession>): JSONArray = JSONArray(sessions.map { session ->
        JSONObject()
            .put("session_id", session.id)
            .put("start_time", session.startTime.value)
            .put("background", session.startTime.isBackground)
            .put("partial_id", session.partialId.toLong())
            .put("automatic", session.isAutomatic)
            .put("duration", session.durationMillis)
            .put("rating_dialog_duration", session.ratingDialogDurationMillis)
    })
}
