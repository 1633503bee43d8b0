/*
 * Keeps the simple and fully qualified class names of activities so they can be read back later.
 * Callers register an activity before reading its names and unregister it afterwards. Lookups for
 * an activity that is not registered return empty strings, and isSingleActivity tells whether the
 * given activity is the only one registered.
 */
package com.instabug.library.tracking

import android.app.Activity
import java.util.concurrent.ConcurrentHashMap

/**
 * Registry that stores the names of tracked activities.
 *
 * Entries are keyed by [System.identityHashCode], so each activity instance gets its own entry.
 */
internal class ActivityMetaDataRegistry(
    private val metaDataByActivity: MutableMap<Int, ActivityMetaData> = ConcurrentHashMap()
) : ActivityMetaDataStore {

    private fun identityHash(activity: Activity) = System.identityHashCode(activity)

    override fun register(activity: Activity) {
        val key = identityHash(activity)
        // Registering the same activity again keeps the first entry, so repeated calls do not
        // rebuild its metadata.
        if (!metaDataByActivity.containsKey(key)) {
            metaDataByActivity[key] = ActivityMetaData.createActivityMetaData(activity)
        }
    }

    override fun getSimpleName(activity: Activity): String =
        metaDataByActivity[identityHash(activity)]?.simpleName ?: ""

    override fun getActivityName(activity: Activity): String =
        metaDataByActivity[identityHash(activity)]?.activityName ?: ""

    override fun unregister(activity: Activity) {
        metaDataByActivity.remove(identityHash(activity))
    }

    override fun isSingleActivity(activity: Activity): Boolean {
        // True only when exactly one activity is registered and it is this one; with two
        // activities registered, both calls return false.
        return metaDataByActivity.size == 1 && metaDataByActivity.containsKey(identityHash(activity))
    }

    internal class ActivityMetaData(
        val simpleName: String,
        val activityName: String
    ) {
        companion object {

            /**
             * simpleName takes the class's short name and activityName its package-qualified name.
             */
            fun createActivityMetaData(activity: Activity) = ActivityMetaData(
                simpleName = activity::class.java.simpleName,
                activityName = activity::class.java.name
            )
        }
    }
}
