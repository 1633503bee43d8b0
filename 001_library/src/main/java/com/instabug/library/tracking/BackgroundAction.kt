/*
 * A callback that can be written as a lambda; ScreenOffEventMonitor runs it when the screen goes
 * off.
 */
package com.instabug.library.tracking

fun interface BackgroundAction {
    fun invoke()
}
