package com.instabug.library.util

/**
 * An interceptor's backend state as a bit mask: 1 = enabled, 2 = request body, 4 = response body.
 */
object NetworkInterceptionBEState {
    @JvmStatic
    fun addState(state: Int, flag: Int): Int = state or flag
}
