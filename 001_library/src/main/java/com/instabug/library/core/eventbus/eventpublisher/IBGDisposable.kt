/*
 * Returned by InstabugEventBus.subscribe; dispose removes that subscriber.
 */
package com.instabug.library.core.eventbus.eventpublisher

fun interface IBGDisposable {
    fun dispose()
}
