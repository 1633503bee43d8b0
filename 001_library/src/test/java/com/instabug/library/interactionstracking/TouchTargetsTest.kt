/*
 * Checks how the core touch-target finder resolves a screen point to a node in a real laid-out
 * view tree, and how such targets become labelled visual user steps. Each test builds the SDK and
 * a fresh activity whose content is one FrameLayout root. Helpers add children at given margins,
 * idle the main looper so layout runs, then query the finder at a point inside a view, in screen
 * coordinates. The tests cover gesture mapping, z-order between siblings, skipped views, private
 * views and the length caps of UiLabelBuilder; one step goes through the threaded repro-steps
 * proxy and waits for its executor.
 */
package com.instabug.library.interactionstracking

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.AdapterViewFlipper
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.instabug.library.Instabug
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.invocation.InstabugInvocationEvent
import com.instabug.library.settings.SettingsManager
import com.instabug.library.visualusersteps.ReproConfigurationsProvider
import com.instabug.library.visualusersteps.ThreadedReproStepsProxy
import com.instabug.library.visualusersteps.UiLabelBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class TouchTargetsTest {

    private lateinit var activity: Activity
    private lateinit var root: FrameLayout
    /**
     * Fetched when the test instance is constructed, which is before setUp builds the SDK.
     */
    private val finder = CoreServiceLocator.getTouchTargetFinder()

    /**
     * The controllers are kept so that each activity can be paused, stopped and destroyed after
     * its test.
     */
    private val activities = mutableListOf<ActivityController<Activity>>()

    @After
    fun stopActivities() = activities.forEach { it.pause().stop().destroy() }

    @Before
    fun setUp() {
        Instabug.Builder(RuntimeEnvironment.getApplication(), "token", InstabugInvocationEvent.FLOATING_BUTTON).build()
        activity = Robolectric.buildActivity(Activity::class.java).setup().also { activities += it }.get()
        root = FrameLayout(activity)
        activity.setContentView(root)
    }

    /**
     * Each child sits at its left and top margins inside a FrameLayout, 100 by 100 by default, and
     * the view is returned for chaining.
     */
    private fun <V : View> add(view: V, left: Int, top: Int, width: Int = 100, height: Int = 100, parent: FrameLayout = root): V {
        parent.addView(view, FrameLayout.LayoutParams(width, height).apply { leftMargin = left; topMargin = top })
        return view
    }

    /**
     * Runs pending main-looper tasks, including the layout pass that gives views their size and
     * screen position.
     */
    private fun layout() = shadowOf(Looper.getMainLooper()).idle()

    private fun targetAt(view: View, gesture: String, dx: Int = 10, dy: Int = 10): Pair<IBGUINode, String>? {
        // The point is the view's top-left corner on screen plus dx and dy, 10 pixels each by
        // default, so it lands inside the view.
        val location = IntArray(2).also(view::getLocationOnScreen)
        return finder.findTouchTarget(root.rootView, (location[0] + dx).toFloat(), (location[1] + dy).toFloat(), gesture)
    }

    private fun settle(proxy: ThreadedReproStepsProxy) {
        val done = CountDownLatch(1)
        proxy.runOnExecutor { done.countDown() }
        // Waits in 10 ms steps and idles the main looper between them, returning once the
        // countdown task queued after the earlier proxy work has run.
        while (!done.await(10, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tapAndFlingTargetsResolveInALaidOutTreeAndBecomeLabelledSteps() {
        val form = add(LinearLayout(activity), 0, 0, 300, 100)
        val login = Button(activity).apply { text = "Login" }
        form.addView(login, LinearLayout.LayoutParams(150, 100))
        form.addView(TextView(activity).apply { text = "Forgot password?" }, LinearLayout.LayoutParams(150, 100))
        val list = add(ScrollView(activity), 0, 120)
        list.addView(TextView(activity).apply { text = "row" })
        val pager = add(AdapterViewFlipper(activity), 0, 240)
        layout()

        val tap = targetAt(login, "TAP")!!
        assertEquals("TAP", tap.second)
        assertEquals(Button::class.java.name, tap.first.getComponentClassName())
        // A fling maps to SCROLL over a ScrollView and to SWIPE over an AdapterViewFlipper; over a
        // plain button there is no fling target.
        assertEquals("SCROLL", targetAt(list, "FLING")!!.second)
        assertEquals("SWIPE", targetAt(pager, "FLING")!!.second)
        assertNull(targetAt(login, "FLING"))
        // The texts of the container's children are joined with " - " inside the fixed "UI that
        // contains" phrase.
        assertEquals("UI that contains \"Login - Forgot password?\"", UiLabelBuilder(form).buildDescription())

        val proxy = CoreServiceLocator.getReproStepsProxy() as ThreadedReproStepsProxy
        // Turning every repro switch on and then resetting leaves the proxy empty before the step
        // is added.
        proxy.evaluate(Configurations(true))
        proxy.reset()
        proxy.addVisualUserStep(tap.second, "LoginScreen", tap.first, CompletableFuture.completedFuture(login))
        settle(proxy)
        // The step takes its view text from the button's label and keeps the screen name it was
        // given.
        val step = proxy.fetch()!!.last()
        assertEquals("TAP", step.stepType)
        assertEquals("Login", step.view)
        assertEquals("LoginScreen", step.screenName)
    }

    @Test
    fun aSiblingWithAHigherZOrderWinsOverTheLastOne() {
        val raised = add(ImageView(activity), 0, 0).apply { elevation = 5f }
        add(TextView(activity), 50, 50)
        layout()
        // The point 60,60 from the image view's corner is inside both siblings; an elevation of 5
        // puts the image view on top even though the text view was added later.
        assertEquals(ImageView::class.java.name, targetAt(raised, "TAP", 60, 60)!!.first.getComponentClassName())

        raised.elevation = 0f
        // With equal elevation, the sibling added later wins.
        assertEquals(TextView::class.java.name, targetAt(raised, "TAP", 60, 60)!!.first.getComponentClassName())
    }

    @Test
    fun hiddenAndIbgViewsAreNeverTargets() {
        val below = add(TextView(activity).apply { text = "below" }, 0, 0)
        add(View(activity).apply { visibility = View.INVISIBLE }, 0, 0)
        // An anonymous View subclass declared in this package is skipped as well.
        add(object : View(activity) {}, 0, 0)
        layout()
        assertEquals(TextView::class.java.name, targetAt(below, "TAP")!!.first.getComponentClassName())
        // At 150,150 the point is outside every 100-by-100 child, so the root FrameLayout itself
        // is the target.
        assertEquals(FrameLayout::class.java.name, targetAt(below, "TAP", 150, 150)?.first?.getComponentClassName())
    }

    @Test
    fun aPrivateViewGivesNoTextToItsStep() {
        val secret = add(TextView(activity).apply { text = "4111 1111" }, 0, 0)
        // Adding the view to the settings' private views is what marks it private; its target then
        // carries no proposed label.
        SettingsManager.getInstance().privateViews.add(secret)
        layout()
        val target = targetAt(secret, "TAP")!!.first
        assertEquals(true, target.isPrivate())
        assertNull(target.asTouchedView()!!.get()!!.proposedLabel)
        // A view that was never registered stays not private.
        assertEquals(false, TextView(activity).isViewPrivate)
    }

    @Test
    fun labelsStopAtTwentyTextsAndFiveHundredCharacters() {
        val texts = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        root.addView(texts, FrameLayout.LayoutParams(-1, 5000))
        // Each text is "label NN " plus 20 x's, 29 characters. With the 3-character separator,
        // text N starts at 32·N, so "label 15" starts at 480 and fits within 500 characters, while
        // "label 16" would start at 512.
        repeat(25) { i -> texts.addView(TextView(activity).apply { text = "label %02d ".format(i) + "x".repeat(20) }) }
        layout()
        val description = UiLabelBuilder(texts).buildDescription()!!
        val joined = description.removePrefix("UI that contains \"").removeSuffix("\"")
        assertEquals(500, joined.length)
        assertEquals(true, joined.contains("label 15"))
        assertEquals(false, joined.contains("label 16"))

        texts.removeAllViews()
        // These short texts stay far below 500 characters, so here the count cap applies: only t0
        // to t19 appear, with t19 the last one before the closing quote.
        repeat(25) { i -> texts.addView(TextView(activity).apply { text = "t$i" }) }
        layout()
        val short = UiLabelBuilder(texts).buildDescription()!!
        assertEquals(true, short.contains("t19\""))
        assertEquals(false, short.contains("t20"))
    }

    /**
     * Every repro switch reports the single enabled value.
     */
    private class Configurations(private val enabled: Boolean) : ReproConfigurationsProvider {
        override fun isReproStepsEnabled() = enabled
        override fun isReproStepsEnabledSDK() = enabled
        override fun isReproScreenShotsEnabledSDK() = enabled
        override fun isReproScreenshotsAvailable() = enabled
        override fun isReproScreenshotsEnabled() = enabled
        override fun getReproProxyAuthId() = 1
    }
}
