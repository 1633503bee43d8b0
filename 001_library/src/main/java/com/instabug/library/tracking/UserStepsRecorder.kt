/*
 * One lazily created instance, reached through getInstance, holds the steps in a synchronized list
 * capped at LIMIT. Adding to a full list drops the oldest step first.
 */
package com.instabug.library.tracking

import com.instabug.library.model.UserStep
import java.util.Collections

/**
 * Keeps the last 100 tracked user steps.
 */
class UserStepsRecorder private constructor() : ActivityTracker {

    private val userSteps: MutableList<UserStep> = Collections.synchronizedList(ArrayList())

    /**
     * Returns a copy taken under the list's lock, so callers can iterate it while steps are being
     * added.
     */
    override val steps: List<UserStep>
        get() = synchronized(userSteps) { userSteps.toList() }

    fun addUserStep(step: UserStep) {
        synchronized(userSteps) {
            // For example, when 100 steps are kept, the first one is removed and the new step
            // becomes the 100th.
            if (userSteps.size >= LIMIT) userSteps.removeAt(0)
            userSteps.add(step)
        }
    }

    companion object {
        private const val LIMIT = 100
        private val recorder by lazy { UserStepsRecorder() }

        @JvmStatic
        fun getInstance(): UserStepsRecorder = recorder
    }
}
