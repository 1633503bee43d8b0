package com.instabug.library.tracking

import android.app.Activity
import com.instabug.library.internal.lifecycle.ActivityLifecycleListener
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts the activities between their start and stop; registered with the Application before
 * the listeners that read it.
 */
class StartedActivitiesCounter : ActivityLifecycleListener {
    private val count = AtomicInteger()

    fun getCount(): Int = count.get()

    override fun onActivityStarted(activity: Activity) {
        count.incrementAndGet()
    }

    override fun onActivityStopped(activity: Activity) {
        count.updateAndGet { if (it > 0) it - 1 else 0 }
    }
}
