/*
 * Wraps a lazily built ReproStepsCaptor so that recording calls are posted to the executor and run
 * there. Each job first asks createIfNeededOrReset for a captor, which builds one when repro steps
 * are enabled and cleans and resets it when they are not, so enabling is rechecked per job. fetch
 * and getCurrentParent instead read the captor field on the calling thread and turn errors into
 * empty results. submitAndGet blocks the caller until its job has run.
 */
package com.instabug.library.visualusersteps

import android.graphics.Bitmap
import android.view.View
import com.instabug.library.core.InstabugCore
import com.instabug.library.interactionstracking.IBGUINode
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.threading.SingleThreadPoolExecutor
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.Future

/**
 * Delegates the access to the [ReproStepsCaptor]
 * to a dedicated [executor].
 */
internal class ThreadedReproStepsProxy(
    private val originalCaptorCreator: () -> ReproStepsCaptor,
    private val executor: SingleThreadPoolExecutor
) : BaseReproStepsProxy(), ReproStepsCapturingProxy {
    /**
     * Written only inside executor jobs but read by fetch and getCurrentParent on caller threads,
     * so volatile makes the latest write visible to them.
     */
    @Volatile
    private var captor: ReproStepsCaptor? = null

    private val isFeatureAvailable: Boolean
        get() = InstabugCore.isFeatureAvailablePersistable("REPRO_STEPS")

    /**
     * When enabled, returns the existing captor or a new stored one; when disabled with a captor
     * present, cleans and resets it through cleanAndResetCaptor and returns null so the job's call
     * is skipped; otherwise null.
     */
    private fun createIfNeededOrReset(captor: ReproStepsCaptor?): ReproStepsCaptor? = when {
        isEnabled() -> createCaptorIfNeeded(captor)
        captor != null -> cleanAndResetCaptor().let { null }
        else -> null
    }

    /**
     * Building only on null keeps one captor per enabled period; storing it before returning lets
     * later jobs reuse it.
     */
    private fun createCaptorIfNeeded(captor: ReproStepsCaptor?): ReproStepsCaptor {
        return captor ?: originalCaptorCreator().also {
            this.captor = it
        }
    }

    private fun refreshCaptor() {
        if (isEnabled()) {
            createCaptorIfNeeded(captor)
        } else {
            cleanAndResetCaptor()
        }
    }

    /**
     * Cleans before resetting; once the field is null the next enabled job builds a fresh captor.
     */
    private fun cleanAndResetCaptor() {
        captor?.apply {
            clean()
            reset()
            clearCaptor()
        }
    }

    private fun clearCaptor() {
        captor = null
    }

    private fun runJob(job: () -> Unit) {
        job.invoke()
    }

    private fun callJob(job: () -> Any?): Any? {
        return job.invoke()
    }

    override val enabledCheck: (ReproConfigurationsProvider) -> Boolean
        get() = ReproStepsEnabledCheck

    /**
     * Both the base check and the REPRO_STEPS feature flag, read fresh on each call, must hold.
     */
    override fun isEnabled(): Boolean = super.isEnabled() && isFeatureAvailable

    internal fun getCaptor(): ReproStepsCaptor? = captor

    /**
     * Runs on the executor, after the jobs already queued. When enabled it only creates a missing
     * captor; when disabled it cleans and drops the current one.
     */
    override fun resetCaptor() = runOnExecutor { refreshCaptor() }

    override fun runOnExecutor(job: () -> Unit) {
        executor.execute { runJob(job) }
    }

    /**
     * Blocks until the job has run on the executor; an exception from the job surfaces from get
     * wrapped in an ExecutionException.
     */
    override fun submitAndGet(job: () -> Any?): Any? {
        return executor.submit(Callable { callJob(job) }).get()
    }

    override fun setLastView(viewRef: WeakReference<View>?) = runOnExecutor {
        createIfNeededOrReset(captor)?.setLastView(viewRef)
    }

    /**
     * Runs on the calling thread, so it may see the captor while a job is changing it; errors are
     * logged and give null.
     */
    override fun getCurrentParent(): Parent? {
        return try {
            captor?.getCurrentParent()
        } catch (throwable: Throwable) {
            InstabugSDKLogger.e("IBG-Core", "Error while calling getCurrentParent", throwable)
            null
        }
    }

    override fun addVisualUserStep(screenName: String, bitmap: Bitmap?) = runOnExecutor {
        createIfNeededOrReset(captor)?.addVisualUserStep(screenName, bitmap)
    }

    override fun addVisualUserStep(
        stepType: String,
        screenName: String?,
        view: String?,
        icon: String?
    ) = runOnExecutor {
        createIfNeededOrReset(captor)?.addVisualUserStep(
            stepType,
            screenName,
            view,
            icon
        )
    }

    override fun addVisualUserStep(
        stepType: String,
        screenName: String?,
        finalTarget: IBGUINode,
        touchedView: Future<View?>
    ) = runOnExecutor {
        createIfNeededOrReset(captor)?.addVisualUserStep(
            stepType,
            screenName,
            finalTarget,
            touchedView
        )
    }

    override fun logKeyboardEvent(isKeyboardOpen: Boolean) = runOnExecutor {
        createIfNeededOrReset(captor)?.logKeyboardEvent(isKeyboardOpen)
    }

    override fun logFocusChange(oldFocus: View?, newFocus: View?) = runOnExecutor {
        createIfNeededOrReset(captor)?.logFocusChange(oldFocus, newFocus)
    }

    override fun logInstabugEnabledStep() = runOnExecutor {
        createIfNeededOrReset(captor)?.logInstabugEnabledStep()
    }

    override fun logForegroundStep() = runOnExecutor {
        createIfNeededOrReset(captor)?.logForegroundStep()
    }

    override fun logBackgroundStep() = runOnExecutor {
        createIfNeededOrReset(captor)?.logBackgroundStep()
    }

    override fun removeLastTapStep() = runOnExecutor {
        createIfNeededOrReset(captor)?.removeLastTapStep()
    }

    override fun removeScreenshotId(screenshotUri: String) = runOnExecutor {
        createIfNeededOrReset(captor)?.removeScreenshotId(screenshotUri)
    }

    /**
     * Also runs on the caller thread; a missing captor or a thrown error yields an empty list, not
     * null.
     */
    override fun fetch(): ArrayList<VisualUserStep>? {
        return try {
            captor?.fetch() ?: arrayListOf()
        } catch (throwable: Throwable) {
            InstabugSDKLogger.e("IBG-Core", "Error while fetching VisualUserSteps", throwable)
            arrayListOf()
        }
    }

    override fun clean() = runOnExecutor {
        createIfNeededOrReset(captor)?.clean()
    }

    override fun reset() = runOnExecutor {
        createIfNeededOrReset(captor)?.reset()
    }

    /**
     * When the chain yields null, as when repro steps are disabled and no captor exists, a debug
     * message explains the missing screenshot.
     */
    override fun duplicateCurrentParent() = runOnExecutor {
        createIfNeededOrReset(captor)?.duplicateCurrentParent() ?: InstabugSDKLogger.d(
            "IBG-Core", "Manual Screenshot wasn't captured as the repro_steps feature " +
                    "seems to be disabled for your Instabug company account. " +
                    "Please contact support for more information."
        )
    }
}
