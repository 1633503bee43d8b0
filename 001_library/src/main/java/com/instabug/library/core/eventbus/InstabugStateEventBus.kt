/*
 * The single shared EventBus of SDK state changes, reached through getInstance; the private
 * constructor allows no other.
 */
package com.instabug.library.core.eventbus

import com.instabug.library.InstabugState

/**
 * The SDK's state changes (enabled, disabled).
 */
class InstabugStateEventBus private constructor() : EventBus<InstabugState>() {
    companion object {
        private val INSTANCE = InstabugStateEventBus()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
