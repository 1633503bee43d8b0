package com.instabug.library.core.eventbus.eventpublisher

/**
 * Represents a subscription
 *
 * which may be used to cancel subscription at any time
 */
fun interface Unsubscribable {
    /**
     * Cancels this subscription; being a fun interface, a lambda can implement it.
     */
    fun unsubscribe()
}
