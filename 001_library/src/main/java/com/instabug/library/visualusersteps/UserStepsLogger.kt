/*
 * Records user actions off the calling thread: addUserStep queues a job under the USER-STEPS key.
 * That job always forwards the step to the repro steps proxy and, only when TRACK_USER_STEPS is
 * enabled, also stores a UserStep in the recorder. View types are cut to 30 characters before
 * being used in messages or step arguments.
 */
package com.instabug.library.visualusersteps

import com.instabug.library.Feature
import com.instabug.library.InstabugFeaturesManager
import com.instabug.library.core.InstabugCore
import com.instabug.library.model.UserStep
import com.instabug.library.tracking.UserStepsRecorder
import com.instabug.library.usersteps.UserStepsMessageGenerator
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.threading.OrderedExecutorService

/**
 * Proxy to
 *  - ReproSteps.
 *  - TrackUserSteps.
 */
class UserStepsLogger internal constructor(
        private val executor: OrderedExecutorService,
        private val reproStepsProxy: ReproStepsCapturingProxy
) : UserStepsTracker {

    /**
     * Evaluated on every access, so each recorded step uses the current feature state.
     */
    private val isTrackUserStepsEnabled: Boolean
        get() {
            val feature = InstabugFeaturesManager.getInstance().getFeatureState("TRACK_USER_STEPS")
            return feature == Feature.State.ENABLED
        }

    private fun buildStepMessage(stepType: String, viewType: String, label: String?): String {
        return UserStepsMessageGenerator.generateUserActionStepMessage(
                stepType,
                viewType.trimViewType(),
                null,
                label,
                InstabugCore.getCurrentView()
        )
    }

    private fun executeAsync(runnable: Runnable) {
        executor.execute("USER-STEPS", runnable)
    }

    private fun recordUserStep(
            stepType: String,
            message: String,
            timestamp: Long,
            viewType: String,
            label: String?
    ) {
        // Arguments are positional: the current view fills screenName, the given message fills
        // view and icon is null.
        reproStepsProxy.addVisualUserStep(stepType, InstabugCore.getCurrentView(), message, null)

        if (isTrackUserStepsEnabled) {
            // The stored message is rebuilt from stepType, viewType and label; the message
            // argument only reaches the repro steps proxy.
            UserStepsRecorder.getInstance().addUserStep(UserStep().apply {
                this.timeStamp = timestamp
                this.message = buildStepMessage(stepType, viewType, label)
                this.type = stepType
                // Reads type after it was set from stepType above, so this assignment must stay
                // after that one.
                this.args = UserStep.Args(type, label, viewType.trimViewType(), InstabugCore.getCurrentView());
            });
        }
    }

    override fun addUserStep(
            timestamp: Long,
            stepType: String,
            message: String,
            label: String?,
            viewType: String
    ) {
        executeAsync(Runnable { recordUserStep(stepType, message, timestamp, viewType, label) })
    }

    // Used to trim the viewType string to max VIEW_TYPE_LENGTH_LIMIT Char
    internal fun String.trimViewType(): String {
        // For example, a 45-character view type logs a warning and keeps its first 30 characters.
        return if (length > VIEW_TYPE_LENGTH_LIMIT) {
            InstabugSDKLogger.w(
                    "IBG-Core",
                    "User steps View Type string exceed the $VIEW_TYPE_LENGTH_LIMIT characters limit. Extra characters will be trimmed"
            )
            take(VIEW_TYPE_LENGTH_LIMIT)
        } else {
            this
        }
    }

    companion object {
        private const val VIEW_TYPE_LENGTH_LIMIT = 30
    }
}
