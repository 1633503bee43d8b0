package com.instabug.library.core.eventbus

import com.instabug.library.core.eventbus.instabugeventbus.InstabugEventBus
import com.instabug.library.tracking.ActivityLifeCycleEvent

/**
 * Lifecycle events of the current activity.
 */
object CurrentActivityLifeCycleEventBus : InstabugEventBus<ActivityLifeCycleEvent>()
