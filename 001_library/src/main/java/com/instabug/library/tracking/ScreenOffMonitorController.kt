/*
 * Passes a background action to a screen-off monitor and tells that monitor when a session
 * finishes. The monitor is built lazily from the application context. It is null when there is no
 * context, and then every call does nothing. The check runs on the IO pool, and only while the
 * SCREEN_OFF_MONITOR feature is enabled.
 */
package com.instabug.library.tracking

import android.app.Application
import com.instabug.library.CoreHolder
import com.instabug.library.Feature
import com.instabug.library.Instabug
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.core.eventbus.AppStateEventBus
import com.instabug.library.core.eventbus.SessionStateEventBus
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.model.session.SessionState
import com.instabug.library.model.v3Session.SessionStateUpdate
import com.instabug.library.sessionV3.manager.SessionV3Manager
import com.instabug.library.util.threading.PoolProvider

class ScreenOffMonitorController {

    private val screenOffMonitor: ScreenOffHandler? by lazy {
        Instabug.getApplicationContext()?.let {
            // Requires the stored application context to be an Application instance, or the cast
            // throws.
            CoreServiceLocator.getScreenOffEventMonitor(it as Application)
        }
    }
    /**
     * The background event is created on the calling thread. An IO task then notifies the core,
     * updates the session state, and emits the event last.
     */
    private val backgroundAction: BackgroundAction by lazy {
        BackgroundAction {
            val backgroundEvent = AppStateEvent.BackgroundAppStateEvent()
            PoolProvider.postIOTask {
                CoreHolder.getCore().onAppBackground()
                SessionV3Manager.updateSessionState(SessionStateUpdate.SessionStateUpdateOptions())
                AppStateEventBus.emit(backgroundEvent)
            }
        }
    }

    init {
        // Each controller instance subscribes in init, so each one adds its own listener; only
        // FINISH is forwarded.
        SessionStateEventBus.getInstance().subscribe { sessionState ->
            when (sessionState) {
                SessionState.FINISH -> screenOffMonitor?.onSessionFinish()
                else -> {
                    // do nothing
                }
            }
        }
    }

    // this method is used to trigger the screenOff check
    fun triggerScreenOffCheck() = PoolProvider.postIOTask {
        if (InstabugCore.getFeatureState("SCREEN_OFF_MONITOR") == Feature.State.ENABLED) {
            screenOffMonitor?.handleScreenOff(backgroundAction)
        }
    }
}
