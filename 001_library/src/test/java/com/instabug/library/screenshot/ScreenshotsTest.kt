/*
 * Tests screenshot capture under Robolectric's native graphics, with PixelCopy forced into
 * software mode so SurfaceView contents can be drawn. The core captor is driven through
 * ProviderScreenshotCaptor with a ScreenshotRequest whose callback counts down a latch, and the
 * main looper is idled while waiting so that posted main-thread work can proceed. Other tests
 * cover an app-supplied bitmap provider, the captor slot in CoreServiceLocator, compositing
 * surfaces into an existing screenshot, analytics counts from the shared event bus, and the thread
 * on which a screen-capture callback asks the invocation manager. tearDown restores the property,
 * the provider and the captor slot, so tests stay independent.
 */
package com.instabug.library.screenshot

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import com.instabug.library.instacapture.screenshot.pixelcopy.captureWindowScreenshot
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.invocation.InvocationManagerContract
import com.instabug.library.invocation.invoker.screenshotcaptorregistery.IBGRegistryScreenCaptureCallback
import com.instabug.library.screenshot.analytics.AnalyticsEvent
import com.instabug.library.screenshot.analytics.ScreenShotAnalyticsMapper
import com.instabug.library.screenshot.analytics.ScreenshotsErrorCodes
import com.instabug.library.screenshot.instacapture.ScreenshotRequest
import com.instabug.library.visualusersteps.ReproConfigurationsProvider
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotsTest {

    /**
     * The event bus is shared, so tests post ResetEvent first to keep earlier counts out of their
     * assertions.
     */
    private val bus = CoreServiceLocator.getScreenshotsAnalyticsEventBus()

    @After
    fun tearDown() {
        activities.forEach { it.pause().stop().destroy() }
        System.clearProperty("robolectric.pixelCopyRenderMode")
        ProviderScreenshotCaptor.setScreenshotProvider(null)
        CoreServiceLocator.setScreenshotCaptor(null)
    }

    /**
     * A surface whose content shows only when PixelCopy draws it on its own (in software): the window's
     * draw skips it, as it does a real surface's buffer.
     */
    class PaintedSurface(context: Context) : SurfaceView(context) {
        override fun draw(canvas: Canvas) = canvas.drawColor(Color.RED)
    }

    private val activities = mutableListOf<ActivityController<Activity>>()

    @Before
    fun setUp() {
        // Set before any activity is built; tearDown clears it.
        System.setProperty("robolectric.pixelCopyRenderMode", "software")
    }

    private fun activity(surfaceSize: Int?): Activity {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().also { activities += it }.get()
        // A transparent window background leaves only the content's own colours in the captured
        // pixels.
        activity.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val root = FrameLayout(activity)
        root.addView(View(activity).apply { setBackgroundColor(Color.BLUE) }, FrameLayout.LayoutParams(100, 100))
        // The surface sits 200 pixels down, below the blue 100-by-100 view, so the two sample
        // points never overlap; a null size adds no surface.
        surfaceSize?.let { root.addView(PaintedSurface(activity), FrameLayout.LayoutParams(it, it).apply { topMargin = 200 }) }
        activity.setContentView(root)
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun await(latch: CountDownLatch) {
        // Waits in 10 ms steps, idling the main looper between them so main-thread work posted by
        // the capture can run.
        while (!latch.await(10, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Either callback counts down done, so capture returns after success and failure alike.
     */
    private class Result : ScreenshotCaptor.CapturingCallback {
        val done = CountDownLatch(1)
        var bitmap: Bitmap? = null
        var error: Throwable? = null
        override fun onCapturingSuccess(bitmap: Bitmap) = run { this.bitmap = bitmap; done.countDown() }
        override fun onCapturingFailure(throwable: Throwable) = run { error = throwable; done.countDown() }
    }

    private fun capture(activity: Activity): Result =
        Result().also { ProviderScreenshotCaptor.capture(ScreenshotRequest(activity, it)); await(it.done) }

    private fun composite(activity: Activity, screenshot: Bitmap): Bitmap {
        val done = CountDownLatch(1)
        var result: Bitmap? = null
        // Runs the compositing step on its own single-thread scheduler and feeds it a screenshot
        // that has already been drawn.
        captureWindowScreenshot(activity, Schedulers.from(Executors.newSingleThreadExecutor())).apply(screenshot)
            .subscribe(object : SingleObserver<Bitmap> {
                override fun onSubscribe(d: Disposable) = Unit
                override fun onSuccess(value: Bitmap) = run { result = value; done.countDown() }
                override fun onError(error: Throwable) = done.countDown()
            })
        await(done)
        return result!!
    }

    /**
     * Takes the screen position of the surface, the root's second child inside the content frame,
     * and adds 10 pixels so the point lands inside it.
     */
    private fun surfacePixel(activity: Activity) = IntArray(2)
        .also { (activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout).getChildAt(1).getLocationOnScreen(it) }
        .let { it[0] + 10 to it[1] + 10 }

    @Test
    fun theCoreCaptorDrawsTheWindowWithItsSurfaceAndCountsTheCapture() {
        bus.post(AnalyticsEvent.ResetEvent)
        val activity = activity(100)
        val result = capture(activity)

        val screenshot = result.bitmap!!
        val (x, y) = surfacePixel(activity)
        assertEquals(activity.window.decorView.width, screenshot.width)
        // Red here shows that the surface was drawn into the screenshot, even though the window's
        // own draw skips it.
        assertEquals(Color.RED, screenshot.getPixel(x, y))
        val content = IntArray(2).also(activity.findViewById<View>(android.R.id.content)!!::getLocationOnScreen)
        assertEquals(Color.BLUE, screenshot.getPixel(content[0] + 50, content[1] + 50))
        // One capture after a reset shows up as a taken count of 1, with no drops and no errors.
        assertEquals(
            """{"stc":1,"sdc":0,"e":{}}""",
            ScreenShotAnalyticsMapper().map(CoreServiceLocator.getScreenshotsAnalyticsHolder().getAnalytics()).toString()
        )
    }

    @Test
    fun theAppsProviderIsUsedAndANullBitmapFails() {
        val activity = activity(null)
        val provided = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        // When a provider is set, its bitmap is passed through as it is.
        ProviderScreenshotCaptor.setScreenshotProvider { provided }
        assertSame(provided, capture(activity).bitmap)

        ProviderScreenshotCaptor.setScreenshotProvider { null }
        // A provider that returns null makes the capture fail with IllegalArgumentException.
        assertTrue(capture(activity).error is IllegalArgumentException)
    }

    @Test
    fun theCaptorSlotHoldsAnotherPlatformsCaptorButNeverTheProviderCaptor() {
        CoreServiceLocator.setScreenshotCaptor(ProviderScreenshotCaptor)
        // Setting the provider captor itself does not put it in the slot.
        assertNotSame(ProviderScreenshotCaptor, CoreServiceLocator.getScreenshotCapture())
        val crossPlatform = object : ScreenshotCaptor {
            override fun capture(request: ScreenshotRequest) = request.listener.onCapturingFailure(UnsupportedOperationException())
        }
        CoreServiceLocator.setScreenshotCaptor(crossPlatform)
        // Any other captor placed in the slot handles the request, so its failure reaches the
        // callback.
        assertTrue(capture(activity(null)).error is UnsupportedOperationException)
    }

    @Test
    fun withoutASurfaceOrWithAZeroSizeOneTheScreenshotIsLeftUnchanged() {
        for (size in listOf(null, 0)) {
            val activity = activity(size)
            val decor = activity.window.decorView
            // The screenshot is drawn from the decor view, so it matches what compositing would
            // start from.
            val screenshot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(screenshot))
            val before = screenshot.copy(Bitmap.Config.ARGB_8888, false)
            val result = composite(activity, screenshot)
            // With no surface, or with one of size 0, the same bitmap comes back with its pixels
            // unchanged.
            assertSame(screenshot, result)
            assertTrue(before.sameAs(result))
        }
    }

    @Test
    fun analyticsJsonCountsEventsAndDropsScreenshotCountsWhenReproScreenshotsTurnOff() {
        bus.post(AnalyticsEvent.ResetEvent)
        val configurations = Configurations()
        val product = CoreServiceLocator.createProductAnalyticsCollector(configurations)
        bus.post(AnalyticsEvent.ScreenshotEvent.ScreenshotCapturedEvent)
        bus.post(AnalyticsEvent.ScreenshotEvent.ScreenshotDroppedEvent)
        bus.post(AnalyticsEvent.ScreenshotCaptureErrorEvent(ScreenshotsErrorCodes.UNKNOWN_EXCEPTION, null, true))
        val mapper = ScreenShotAnalyticsMapper()
        // One capture, one drop and one error read as taken 1, dropped 1 and one count under the
        // error's key.
        assertEquals("""{"stc":1,"sdc":1,"e":{"583":1}}""", mapper.map(product.getAnalytics()).toString())

        configurations.screenshots = false
        bus.post(AnalyticsEvent.ScreenshotEvent.OnConfigurationChanged)
        // After repro screenshots are turned off and OnConfigurationChanged is posted, both counts
        // go to 0 and the earlier error entry is replaced by a different one.
        assertEquals("""{"stc":0,"sdc":0,"e":{"5861":1}}""", mapper.map(product.getAnalytics()).toString())
        // Resets the shared bus so later tests start from zero.
        bus.post(AnalyticsEvent.ResetEvent)
    }

    @Test
    fun aScreenCaptureAsksTheInvocationManagerOnAnIoThread() {
        val asked = CountDownLatch(1)
        var thread: Thread? = null
        IBGRegistryScreenCaptureCallback(object : InvocationManagerContract {
            override fun getInvocationRequested(): Boolean {
                thread = Thread.currentThread()
                asked.countDown()
                return true
            }
        }).onScreenCaptured()
        assertTrue(asked.await(5, TimeUnit.SECONDS))
        // The invocation manager is asked off the main thread; the latch allows up to 5 seconds
        // for that call.
        assertNotSame(Looper.getMainLooper().thread, thread)
    }

    private class Configurations : ReproConfigurationsProvider {
        /**
         * Mutable so a test can switch screenshots off midway; both screenshot checks follow it,
         * while the other checks stay true.
         */
        var screenshots = true
        override fun isReproStepsEnabled() = true
        override fun isReproStepsEnabledSDK() = true
        override fun isReproScreenShotsEnabledSDK() = screenshots
        override fun isReproScreenshotsAvailable() = true
        override fun isReproScreenshotsEnabled() = screenshots
        override fun getReproProxyAuthId() = 1
    }
}
