/*
 * Contract for starting and stopping delivery of activity lifecycle events.
 */
package com.instabug.library.core.eventbus

interface ActivityLifecycleSubscriber {
    fun subscribe()
    fun unsubscribe()
}
