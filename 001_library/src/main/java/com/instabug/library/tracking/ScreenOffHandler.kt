/*
 * Implemented by ScreenOffEventMonitor; onSessionFinish stops further screen-off actions.
 */
package com.instabug.library.tracking

interface ScreenOffHandler {
    fun handleScreenOff(backgroundAction: BackgroundAction)
    fun onSessionFinish()
}
