/*
 * Holds the most recent user steps in a synchronized list capped at a limit. When a new step
 * arrives at the cap, the oldest step is dropped first. Steps come in through addUserStep or
 * invoke and are read through steps as a copy. Each list operation catches its own failure,
 * reports it and logs it instead of throwing.
 */
package com.instabug.library.tracking

import com.instabug.library.core.InstabugCore
import com.instabug.library.model.UserStep
import com.instabug.library.sessionreplay.SessionReplayStoreProvider
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.LimitConstraintApplier
import com.instabug.library.util.extenstions.constructErrorMessage
import java.util.Collections

internal class UserStepsBuffer(
    initialUserSteps: MutableList<UserStep>? = null,
    private val limitsApplier: LimitConstraintApplier? = null
) : SessionReplayStoreProvider<UserStep>, ActivityTracker {

    private val limit: Int
        get() {
            // The limit starts at 100 and is recomputed on every read, so the applier, when
            // present, decides the cap in force at each add.
            var result = 100
            result = limitsApplier?.applyConstraints(result) ?: result
            return result
        }

    /**
     * A supplied list is wrapped rather than copied, so it sees every trim and add the buffer
     * makes.
     */
    private val userSteps: MutableList<UserStep> = initialUserSteps?.let {
        Collections.synchronizedList(it)
    } ?: Collections.synchronizedList(ArrayList(limit))

    override val steps: List<UserStep>
        get() = runCatching {
            // The copy keeps later adds from changing the list the caller holds; if copying fails,
            // an empty list is returned.
            userSteps.toList()
        }.onFailure {
            val message = "Error while getting user steps: ".constructErrorMessage(it)
            InstabugCore.reportError(it, message)
            InstabugSDKLogger.e("IBG-Core", message, it)
        }.getOrDefault(
            defaultValue = listOf()
        )

    fun addUserStep(log: UserStep) {
        trim(userSteps)
        add(userSteps, log)
    }

    override fun invoke(log: UserStep) {
        addUserStep(log)
    }

    private fun trim(steps: MutableList<UserStep>) {
        runCatching {
            // At the cap, for example 100 stored with a limit of 100, the oldest step is removed
            // before the new one is appended, so 100 remain.
            if (steps.size >= limit) {
                userSteps.removeAt(0)
            }
        }.onFailure {
            val message = "Error while removing step from user steps".constructErrorMessage(it)
            InstabugCore.reportError(it, message)
            InstabugSDKLogger.e("IBG-Core", message, it)
        }
    }

    private fun add(steps: MutableList<UserStep>, log: UserStep) {
        runCatching {
            steps.add(log)
        }.onFailure {
            val message = "Error while adding step to user steps".constructErrorMessage(it)
            InstabugCore.reportError(it, message)
            InstabugSDKLogger.e("IBG-Core", message, it)
        }
    }
}
