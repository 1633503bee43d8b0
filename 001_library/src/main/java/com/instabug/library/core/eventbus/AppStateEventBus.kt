/*
 * Filters app state events by wall-clock timestamp, then delivers each accepted event to
 * subscribers through an ordered IO queue keyed by this bus.
 */
package com.instabug.library.core.eventbus

import com.instabug.library.core.eventbus.instabugeventbus.InstabugEventBus
import com.instabug.library.util.threading.PoolProvider

internal object AppStateEventBus: InstabugEventBus<AppStateEvent>() {
    private const val ORDERED_EXECUTOR_KEY = "AppStateEventBus"

    private var lastEventTimeStamp = 0L

    private fun <E : AppStateEvent> isNotOutOfDate(event: E?) = (event?.timeStampMillis ?: 0) > lastEventTimeStamp

    private fun <E : AppStateEvent> updateLastEventTimeStamp(event: E) {
        lastEventTimeStamp = event.timeStampMillis
    }

    private fun <E: AppStateEvent> dispatch(event: E) {
        PoolProvider.postOrderedIOTask(ORDERED_EXECUTOR_KEY) {
            super.post(event)
        }
    }

    fun emit(event: AppStateEvent) = post(event)

    /**
     * Events stamped at or before the last accepted one are dropped. For example, after an event
     * at 1000 is accepted, another at 1000 is discarded.
     */
    override fun <E : AppStateEvent> post(event: E?) {
        event.takeIf(::isNotOutOfDate)
            ?.apply(::updateLastEventTimeStamp)
            ?.apply(::dispatch)
    }
}
