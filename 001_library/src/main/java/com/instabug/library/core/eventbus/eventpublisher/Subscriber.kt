/*
 * Receives each event posted to an InstabugEventBus it is subscribed to.
 */
package com.instabug.library.core.eventbus.eventpublisher

fun interface Subscriber<T> {
    fun onNewEvent(event: T)
}
