/*
 * The stages of an activity's lifecycle, in the order Android calls them.
 */
package com.instabug.library.tracking

enum class ActivityLifeCycleEvent {
    CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED
}
