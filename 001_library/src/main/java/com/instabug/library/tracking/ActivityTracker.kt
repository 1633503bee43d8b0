package com.instabug.library.tracking

import com.instabug.library.model.UserStep

/**
 * The user steps tracked so far, oldest first.
 */
interface ActivityTracker {
    val steps: List<UserStep>
}
