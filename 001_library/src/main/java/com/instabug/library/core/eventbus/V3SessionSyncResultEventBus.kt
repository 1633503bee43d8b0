/*
 * Bus type for SessionIdsState values that adds no behavior of its own.
 */
package com.instabug.library.core.eventbus

import com.instabug.library.sessionV3.model.SessionIdsState

internal object V3SessionSyncResultEventBus : EventBus<SessionIdsState>()
