package com.instabug.library.core.eventbus

/**
 * Receives the current activity's lifecycle events; each member does nothing unless overridden.
 */
interface DefaultActivityLifeCycleEventHandler {
    fun handleActivityCreated() {}

    fun handleActivityStarted() {}

    fun handleActivityResumed() {}

    fun handleActivityPaused() {}

    fun handleActivityStopped() {}

    fun handleActivityDestroyed() {}
}
