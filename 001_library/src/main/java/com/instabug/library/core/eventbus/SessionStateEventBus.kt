/*
 * The single shared EventBus of session state changes, built in the companion and returned by
 * getInstance.
 */
package com.instabug.library.core.eventbus

import com.instabug.library.model.session.SessionState

/**
 * A session starting or finishing.
 */
class SessionStateEventBus private constructor() : EventBus<SessionState>() {
    companion object {
        private val INSTANCE = SessionStateEventBus()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
