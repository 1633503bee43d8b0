/*
 * Foreground or background transition, stamped with monotonic and wall-clock time at construction.
 */
package com.instabug.library.core.eventbus

sealed class AppStateEvent(
    val timeNano: Long = System.nanoTime(),
    val timeStampMillis: Long = System.currentTimeMillis(),
) {
    class ForegroundAppStateEvent : AppStateEvent()
    class BackgroundAppStateEvent : AppStateEvent()
}
