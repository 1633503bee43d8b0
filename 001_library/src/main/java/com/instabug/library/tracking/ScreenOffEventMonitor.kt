package com.instabug.library.tracking

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.instabug.library.sessionV3.manager.SessionV3Manager

/**
 * Runs the background action each time the screen goes off, from the first check while a session
 * runs until that session finishes.
 */
internal class ScreenOffEventMonitor(private val application: Application) : ScreenOffHandler {
    private var receiver: BroadcastReceiver? = null

    @Synchronized
    override fun handleScreenOff(backgroundAction: BackgroundAction) {
        if (receiver != null || SessionV3Manager.currentSession == null) return
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == Intent.ACTION_SCREEN_OFF) backgroundAction.invoke()
            }
        }.also { application.registerReceiver(it, IntentFilter(Intent.ACTION_SCREEN_OFF)) }
    }

    @Synchronized
    override fun onSessionFinish() {
        receiver?.let(application::unregisterReceiver)
        receiver = null
    }
}
