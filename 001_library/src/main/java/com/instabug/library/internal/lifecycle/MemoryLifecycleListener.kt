package com.instabug.library.internal.lifecycle

import android.content.ComponentCallbacks2
import android.content.res.Configuration

/**
 * Memory callbacks that do nothing unless overridden; registered with the Application.
 */
interface MemoryLifecycleListener : ComponentCallbacks2 {
    override fun onTrimMemory(level: Int) {}
    override fun onConfigurationChanged(newConfig: Configuration) {}
    override fun onLowMemory() {}
}
