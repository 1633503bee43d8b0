package com.instabug.library.sessionV3.ratingDialogDetection

import android.app.Activity
import com.instabug.library.model.v3Session.SessionStateUpdate
import com.instabug.library.sessionV3.manager.SessionV3Manager

/**
 * Spots the Play in-app review dialog, an activity of the Play Core library shown over the app,
 * and adds the time it stayed on screen to the running session.
 */
internal class RatingDialogDetectorImpl : RatingDialogDetector {
    private var dialogActivityName: String? = null
    private var resumedAtMillis = 0L

    override fun onActivityCreated(activity: Activity) {
        if (activity.javaClass.name.startsWith(PLAY_CORE_PACKAGE)) {
            dialogActivityName = activity.javaClass.simpleName
        }
    }

    override fun onActivityResumed(activityName: String?) {
        if (activityName != null && activityName == dialogActivityName) {
            resumedAtMillis = System.currentTimeMillis()
        }
    }

    override fun onActivityDestroyed(activityName: String?) {
        if (activityName == null || activityName != dialogActivityName) return
        if (resumedAtMillis > 0) {
            val shownFor = System.currentTimeMillis() - resumedAtMillis
            SessionV3Manager.updateSessionState(SessionStateUpdate.SessionStateUpdateOptions(shownFor))
        }
        dialogActivityName = null
        resumedAtMillis = 0
    }

    private companion object {
        const val PLAY_CORE_PACKAGE = "com.google.android.play.core."
    }
}
