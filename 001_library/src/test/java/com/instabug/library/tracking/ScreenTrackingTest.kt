/*
 * Tests screen tracking and repro steps. Activities, fragments and Compose screens form a tree
 * under the screens root, keyed by hash codes and composition ids. InstabugCore.getCurrentView
 * reports the innermost resumed screen, falling back to the enclosing one when it goes away.
 * ThreadedReproStepsProxy records steps on its own executor. setUp enables REPRO_STEPS, gives the
 * proxy enabled configurations and resets it, and settle must run before fetched steps are read.
 */
package com.instabug.library.tracking

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.instabug.library.Feature
import com.instabug.library.Instabug
import com.instabug.library.InstabugFeaturesManager
import com.instabug.library.core.InstabugCore
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.invocation.InstabugInvocationEvent
import com.instabug.library.visualusersteps.ReproConfigurationsProvider
import com.instabug.library.visualusersteps.ThreadedReproStepsProxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ScreenTrackingTest {

    /**
     * Cast to the threaded type for runOnExecutor and getCaptor.
     */
    private val proxy = CoreServiceLocator.getReproStepsProxy() as ThreadedReproStepsProxy
    private val monitor = CoreServiceLocator.getComposeLifeCycleMonitor()

    private val activities = mutableListOf<ActivityController<out Activity>>()

    @After
    fun stopActivities() = activities.forEach { it.pause().stop().destroy() }

    @Before
    fun setUp() {
        val application = RuntimeEnvironment.getApplication()
        Instabug.Builder(application, "token", InstabugInvocationEvent.FLOATING_BUTTON).build()
        InstabugFeaturesManager.getInstance().setFeatureState("REPRO_STEPS", Feature.State.ENABLED)
        // Enables steps and then resets the proxy to clear steps from earlier tests; settle waits
        // for both.
        proxy.evaluate(Configurations(true))
        proxy.reset()
        settle()
    }

    private fun settle() {
        val done = CountDownLatch(1)
        // Queues a marker on the proxy's executor and idles the main looper every 10 ms until it
        // runs, so main-thread tasks posted meanwhile also run.
        proxy.runOnExecutor { done.countDown() }
        while (!done.await(10, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Steps without a stepType are screen entries, shown as "screen:" plus the screen name.
     */
    private fun stepTypes() = proxy.fetch()!!.map { it.stepType ?: "screen:" + it.screenName }

    @Test
    fun composeScreensAttachUnderTheActivityRecordStepsAndNameTheCurrentScreen() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        val composeView = FrameLayout(activity).also(activity::setContentView)
        assertEquals("Activity", CoreServiceLocator.getActivityMetaDataStore().getSimpleName(activity))
        assertEquals(Activity::class.java.name, InstabugCore.getCurrentView())

        // Composition id 7 becomes a child of the activity's node, which is keyed by the
        // activity's hash code.
        val node = monitor.onEnteringComposition(activity.hashCode(), 7, "HomeScreen", composeView)!!
        val activityNode = CoreServiceLocator.getScreensRoot().getChild(activity.hashCode()) as ScreenNode
        assertSame(node, activityNode.getChild(7))
        monitor.onOwnerStarted(node)
        monitor.onOwnerResumed(node)
        // Resuming the compose owner makes its screen name the current view.
        assertEquals("HomeScreen", InstabugCore.getCurrentView())
        monitor.onOwnerPaused(node)
        monitor.onExitingComposition(node)
        // Exiting the composition removes the node, and the current view falls back to the
        // activity's class name.
        assertNull(activityNode.getChild(7))
        assertEquals(Activity::class.java.name, InstabugCore.getCurrentView())
        settle()
        assertEquals(
            listOf("screen:HomeScreen", "COMPOSE_STARTED", "COMPOSE_RESUMED", "COMPOSE_PAUSED", "COMPOSE_DISPOSED"),
            stepTypes()
        )

        CoreServiceLocator.getUserStepsTracker().addUserStep(1000L, "TAP", "Tapped buy", "Buy", "Button")
        // The recorder fills in steps asynchronously, so the test polls for the one stamped 1000.
        while (UserStepsRecorder.getInstance().steps.none { it.timeStamp == 1000L }) Thread.sleep(10)
        val step = UserStepsRecorder.getInstance().steps.last { it.timeStamp == 1000L }
        // The message joins the event, the view text, the view type and the current screen.
        assertEquals("TAP on \"Buy\" of type \"Button\" in \"${Activity::class.java.name}\"", step.message)
        settle()
        // The step's first text argument becomes the view of the last repro step.
        assertEquals("Tapped buy", proxy.fetch()!!.last().view)

        controller.pause().stop().destroy()
        // Destroying the activity removes its node and clears its stored simple name to an empty
        // string.
        assertNull(CoreServiceLocator.getScreensRoot().getChild(activity.hashCode()))
        assertEquals("", CoreServiceLocator.getActivityMetaDataStore().getSimpleName(activity))
    }

    @Test
    fun fragmentsAreScreensOfTheirActivityAndParentTheirComposeScreens() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().also { activities += it }.get()
        val container = FrameLayout(activity).apply { id = View.generateViewId() }.also(activity::setContentView)
        // commitNow runs the fragment lifecycle before the next line, so the current view is
        // already updated.
        activity.supportFragmentManager.beginTransaction().add(container.id, ScreenA()).commitNow()
        assertEquals(ScreenA::class.java.name, InstabugCore.getCurrentView())

        val screenB = ScreenB()
        activity.supportFragmentManager.beginTransaction().replace(container.id, screenB).commitNow()
        assertEquals(ScreenB::class.java.name, InstabugCore.getCurrentView())
        val activityNode = CoreServiceLocator.getScreensRoot().getChild(activity.hashCode()) as ScreenNode
        // Replacing the fragment removes ScreenA's node, leaving only ScreenB under the activity.
        assertEquals(listOf(ScreenB::class.java.name), activityNode.children.map { it.fullName })

        val composeView = FrameLayout(activity).also((screenB.requireView() as ViewGroup)::addView)
        val node = monitor.onEnteringComposition(activity.hashCode(), 9, "Details", composeView)!!
        // A Compose view inside a fragment's view is parented to that fragment's node, keyed by
        // the fragment's hash code.
        assertSame(activityNode.getChild(screenB.hashCode()), node.parent)
        monitor.onOwnerResumed(node)
        assertEquals("Details", InstabugCore.getCurrentView())
    }

    /**
     * Open so that ScreenB can subclass it and still report its own class name.
     */
    open class ScreenA : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View = FrameLayout(inflater.context)
    }

    class ScreenB : ScreenA()

    @Test
    fun disabledReproStepsCleanAndDropTheCaptor() {
        proxy.addVisualUserStep("TAP", "Home", "Buy", null)
        settle()
        /**
         * Adding a step while enabled creates the captor.
         */
        assertNotNull(proxy.getCaptor())

        /**
         * Disabled configurations drop the captor and clear stored steps; steps added afterwards
         * are ignored.
         */
        proxy.evaluate(Configurations(false))
        settle()
        assertNull(proxy.getCaptor())
        proxy.addVisualUserStep("TAP", "Home", "Buy", null)
        settle()
        assertNull(proxy.getCaptor())
        assertEquals(emptyList<String>(), stepTypes())
    }

    @Test
    fun composeStepsAreDroppedWhileTheGateIsClosed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().also { activities += it }.get()
        // A null view is accepted; the node is created all the same.
        val node = monitor.onEnteringComposition(activity.hashCode(), 3, "Cart", null)!!
        // A step arriving while REPRO_STEPS is disabled is dropped, while the stop after
        // re-enabling is kept.
        InstabugFeaturesManager.getInstance().setFeatureState("REPRO_STEPS", Feature.State.DISABLED)
        monitor.onOwnerStarted(node)
        InstabugFeaturesManager.getInstance().setFeatureState("REPRO_STEPS", Feature.State.ENABLED)
        monitor.onOwnerStopped(node)
        settle()
        assertEquals(listOf("screen:Cart", "COMPOSE_STOPPED"), stepTypes())
    }

    private class Configurations(private val enabled: Boolean) : ReproConfigurationsProvider {
        /**
         * Every flag follows the one boolean, so a single switch enables or disables both steps
         * and screenshots.
         */
        override fun isReproStepsEnabled() = enabled
        override fun isReproStepsEnabledSDK() = enabled
        override fun isReproScreenShotsEnabledSDK() = enabled
        override fun isReproScreenshotsAvailable() = enabled
        override fun isReproScreenshotsEnabled() = enabled
        override fun getReproProxyAuthId() = 1
    }
}
