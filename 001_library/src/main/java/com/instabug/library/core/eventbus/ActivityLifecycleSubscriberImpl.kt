/*
 * Routes events from the current-activity lifecycle bus to the matching handler method. subscribe
 * and unsubscribe both lock on the instance, so at most one disposable is held and concurrent
 * calls cannot leave a stray subscription behind.
 */
package com.instabug.library.core.eventbus

import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.tracking.ActivityLifeCycleEvent
import com.instabug.library.tracking.ActivityLifeCycleEvent.CREATED
import com.instabug.library.tracking.ActivityLifeCycleEvent.DESTROYED
import com.instabug.library.tracking.ActivityLifeCycleEvent.PAUSED
import com.instabug.library.tracking.ActivityLifeCycleEvent.RESUMED
import com.instabug.library.tracking.ActivityLifeCycleEvent.STARTED
import com.instabug.library.tracking.ActivityLifeCycleEvent.STOPPED

internal class ActivityLifecycleSubscriberImpl (
    private val eventsHandler: DefaultActivityLifeCycleEventHandler
) : ActivityLifecycleSubscriber {

    private var disposable: IBGDisposable? = null

    /**
     * Any event without a listed branch falls into the empty else and is ignored.
     */
    private fun handleEvent(lifeCycleEvent: ActivityLifeCycleEvent) {
        when (lifeCycleEvent) {
            STARTED -> eventsHandler.handleActivityStarted()
            CREATED -> eventsHandler.handleActivityCreated()
            RESUMED -> eventsHandler.handleActivityResumed()
            PAUSED -> eventsHandler.handleActivityPaused()
            STOPPED -> eventsHandler.handleActivityStopped()
            DESTROYED -> eventsHandler.handleActivityDestroyed()
            else -> { }
        }
    }

    override fun subscribe() {
        synchronized(this) {
            // A second subscribe while already subscribed does nothing, so each event reaches the
            // handler once.
            if(disposable == null) {
                disposable = CurrentActivityLifeCycleEventBus.subscribe(::handleEvent)
            }
        }
    }

    override fun unsubscribe() {
        synchronized(this) {
            disposable?.dispose()
            // Clearing the field lets a later subscribe register again.
            disposable = null
        }
    }
}
