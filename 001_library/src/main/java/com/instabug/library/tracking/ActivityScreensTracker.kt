package com.instabug.library.tracking

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Keeps a screen node under [root] and the names in [metaDataStore] for each activity while it lives,
 * active while it is resumed. Registered with the Application by the SDK start.
 */
internal class ActivityScreensTracker(
    private val root: ScreenNode,
    private val metaDataStore: ActivityMetaDataStore
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        metaDataStore.register(activity)
        root.addChild(ActivityComposeNode.ActivityComposeNodeFactory.createComposeActivity(activity))
    }

    override fun onActivityResumed(activity: Activity) {
        root.getChild(activity.hashCode())?.activate()
    }

    override fun onActivityPaused(activity: Activity) {
        root.getChild(activity.hashCode())?.deactivate()
    }

    override fun onActivityDestroyed(activity: Activity) {
        root.removeChild(activity.hashCode())
        metaDataStore.unregister(activity)
    }

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
