/*
 * Turns activity and memory lifecycle callbacks into automatic session begin and end events for
 * SessionV3Manager. It also passes activity creation, resume and destruction to the rating dialog
 * detector. A single flag stops repeated resumes from sending more than one begin event, and any
 * end event resets it. A session ends when stop or destroy finds no started activities left, or on
 * any memory trim.
 */
package com.instabug.library.sessionV3.manager

import android.app.Activity
import android.os.Bundle
import com.instabug.library.internal.lifecycle.ActivityLifecycleListener
import com.instabug.library.internal.lifecycle.MemoryLifecycleListener
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.model.v3Session.SessionEvent
import com.instabug.library.sessionV3.di.SessionV3Module
import com.instabug.library.sessionV3.ratingDialogDetection.RatingDialogDetector
import com.instabug.library.tracking.StartedActivitiesCounter

internal object SessionLifecycleObserver : ActivityLifecycleListener, MemoryLifecycleListener {
    /**
     * Fetched from the service locator on every access instead of being cached in a field.
     */
    private val startedActivitiesCounter: StartedActivitiesCounter
        get() = CoreServiceLocator.getStartedActivitiesCounter()
    private val ratingDialogDetector: RatingDialogDetector
        get() = SessionV3Module.getRatingDialogDetector()

    // True until the next resumed activity begins a session; set again once the session ends.
    private var shouldBeginSession = true

    private fun endSessionCheckingServices() {
        endSession(needCheckForForegroundServices = true)
    }

    private fun beginSession() {
        SessionV3Manager.handleEvent(
            SessionEvent.BeginSession(
                isAutomatic = true
            )
        )
        // Cleared only after the event is handed off, so later resumes in the same session send no
        // second BeginSession.
        shouldBeginSession = false
    }

    private fun endSession(needCheckForForegroundServices: Boolean) {
        SessionV3Manager.handleEvent(
            SessionEvent.EndSession(
                checkForForegroundServices = needCheckForForegroundServices
            )
        )

        // Set on every end, even if no session was begun, so the next resume always begins one.
        shouldBeginSession = true
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        ratingDialogDetector.onActivityCreated(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        if (shouldBeginSession) {
            beginSession()
        }
        ratingDialogDetector.onActivityResumed(activity::class.simpleName)
    }

    override fun onActivityStopped(activity: Activity) {
        // A count of zero means no activity is still started, so the session ends, with
        // SessionV3Manager asked to check for foreground services.
        if (startedActivitiesCounter.getCount() == 0) {
            endSessionCheckingServices()
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        ratingDialogDetector.onActivityDestroyed(activity::class.simpleName)
        // Uses the same zero-count check as onActivityStopped, so stopping and then destroying the
        // last activity can each send an EndSession.
        if (startedActivitiesCounter.getCount() == 0) {
            endSessionCheckingServices()
        }
    }

    override fun onTrimMemory(level: Int) {
        // The level is ignored: every trim ends the session, and the foreground-service check is
        // skipped.
        endSession(needCheckForForegroundServices = false)
    }
}
