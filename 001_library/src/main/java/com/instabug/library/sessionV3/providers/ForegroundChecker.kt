/*
 * Decides whether the app is in the background by asking ActivityManager for running processes and
 * looking for one that is in the foreground and named after the app's package.
 */
package com.instabug.library.sessionV3.providers

import android.app.ActivityManager
import android.content.Context
import com.instabug.library.Instabug

object ForegroundChecker : ForegroundProvider {

    private val context: Context?
        get() = Instabug.getApplicationContext()

    /**
     * Both conditions must hold, so a foreground process whose name differs from the package name
     * doesn't count.
     */
    private fun isInForeground(appProcess: ActivityManager.RunningAppProcessInfo, context: Context): Boolean {
        return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
            appProcess.processName == context.packageName
    }

    // Returns true unless one of this app's processes is running in the foreground.
    override fun isAppInBackground(): Boolean {
        // A missing context, service or process list, or an empty list, is treated as background.
        val context = this.context ?: return true
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager? ?: return true
        val runningAppProcesses = activityManager.runningAppProcesses ?: return true
        if (runningAppProcesses.isEmpty()) return true
        for (appProcess: ActivityManager.RunningAppProcessInfo in runningAppProcesses) {
            if (isInForeground(appProcess, context)) {
                return false
            }
        }
        return true
    }
}
