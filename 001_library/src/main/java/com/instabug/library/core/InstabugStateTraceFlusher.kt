/*
 * Flushes pending custom traces each time the SDK state bus reports ENABLED. subscribe does
 * nothing while a subscription is already held, and unsubscribe disposes it and clears the field
 * so a later subscribe can register again.
 */
package com.instabug.library.core

import com.instabug.library.InstabugState
import com.instabug.library.core.eventbus.InstabugStateEventBus
import com.instabug.library.diagnostics.customtraces.IBGPendingTraceHandler
import io.reactivex.disposables.Disposable

internal object InstabugStateTraceFlusher {
    private var stateSubscription: Disposable? = null

    @JvmStatic
    fun subscribe() {
        // This guard keeps repeated subscribe calls from registering duplicate listeners.
        if (stateSubscription == null) {
            stateSubscription = InstabugStateEventBus.getInstance().subscribe { state ->
                onStateChanged(state)
            }
        }
    }

    @JvmStatic
    fun unsubscribe() {
        stateSubscription?.dispose()
        stateSubscription = null
    }

    fun onStateChanged(state: InstabugState) {
        if (state == InstabugState.ENABLED) {
            IBGPendingTraceHandler.flushTraces()
        }
    }
}
