/*
 * ActivityScreensTracker registers an activity when it is created and unregisters it when it is
 * destroyed; names are read in between.
 */
package com.instabug.library.tracking

import android.app.Activity

/**
 * Names of the activities that are alive.
 */
internal interface ActivityMetaDataStore {
    fun register(activity: Activity)
    fun getSimpleName(activity: Activity): String
    fun getActivityName(activity: Activity): String
    fun unregister(activity: Activity)
    fun isSingleActivity(activity: Activity): Boolean
}
