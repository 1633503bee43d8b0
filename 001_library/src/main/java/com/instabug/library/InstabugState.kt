/*
 * The SDK's two states as posted on InstabugStateEventBus; SdkStart posts ENABLED.
 */
package com.instabug.library

enum class InstabugState {
    ENABLED, DISABLED
}
