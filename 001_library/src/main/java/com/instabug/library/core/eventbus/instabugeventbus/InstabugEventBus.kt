package com.instabug.library.core.eventbus.instabugeventbus

import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.core.eventbus.eventpublisher.Subscriber
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Delivers each posted event to every current subscriber, on the posting thread; null events are dropped.
 */
open class InstabugEventBus<T> {
    private val subscribers = CopyOnWriteArrayList<Subscriber<T>>()

    open fun <E : T> post(event: E?) {
        event ?: return
        subscribers.forEach { it.onNewEvent(event) }
    }

    fun subscribe(subscriber: Subscriber<T>): IBGDisposable {
        subscribers += subscriber
        return IBGDisposable { subscribers -= subscriber }
    }
}
