/*
 * Checks token mapping against a local BackendServer that maps app-token to mapped-token. The
 * features handler turns mapping on or off, MappedTokenFetchJob writes tokens into the
 * TokenMappingConfigsImpl object, and MappedTokenChangedEventBus notifies listeners when the token
 * changes. Because TokenMappingConfigsImpl is a single shared object, each test sets the fields it
 * relies on. setUp waits for the first features response before the test runs.
 */
package com.instabug.library.tokenmapping

import backend.BackendServer
import com.instabug.library.Instabug
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.invocation.InstabugInvocationEvent
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.AppTokenProvider
import com.instabug.library.networkv2.request.Request
import com.instabug.library.settings.SettingsManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TokenMappingTest {

    private lateinit var server: BackendServer
    /**
     * A Kotlin object, so its state carries across tests; each test sets what it needs.
     */
    private val configs = TokenMappingConfigsImpl

    @Before
    fun setUp() {
        // The map argument pairs the app token with the token the backend returns for it.
        server = BackendServer(0, "{}", mapOf("app-token" to "mapped-token")).start()
        SettingsManager.getInstance().baseUrl = "http://127.0.0.1:${server.port}"
        // The start's features response ("{}") turns mapping off, so each test begins after it.
        val featuresFetched = CountDownLatch(1)
        CoreServiceLocator.onFeaturesUpdatedHandler.setListener { featuresFetched.countDown() }
        Instabug.Builder(RuntimeEnvironment.getApplication(), "app-token", InstabugInvocationEvent.FLOATING_BUTTON).build()
        // Setup fails outright if no features response arrives within ten seconds.
        assertTrue(featuresFetched.await(10, TimeUnit.SECONDS))
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun `features response with mapping on fetches the mapped token from the backend and notifies`() {
        val changed = CountDownLatch(1)
        val subscription = MappedTokenChangedEventBus.subscribe { changed.countDown() }

        TokenMappingServiceLocator.getTokenMappingConfigsHandler()
            .handleFeaturesResponse(JSONObject("""{"token_mapping": true}"""))

        assertTrue(changed.await(10, TimeUnit.SECONDS))
        subscription.dispose()
        assertEquals("mapped-token", configs.mappedAppToken)
        // With a mapped token stored, availableAppToken returns it instead of the app token.
        assertEquals("mapped-token", configs.availableAppToken)
    }

    @Test
    fun `disabled mapping clears the token and falls back to the app token`() {
        configs.isTokenMappingEnabled = true
        configs.mappedAppToken = "old"

        TokenMappingServiceLocator.getTokenMappingConfigsHandler()
            .handleFeaturesResponse(JSONObject("""{"token_mapping": false}"""))
        // Turning mapping off clears the mapped token to an empty string, and availableAppToken
        // falls back to the token passed to Builder.
        assertEquals("", configs.mappedAppToken)
        assertEquals("app-token", configs.availableAppToken)

        // While mapping is off, a fetched token is ignored and the cleared value stays.
        MappedTokenFetchJob(configs).updateMappedToken("new")
        assertEquals("", configs.mappedAppToken)
    }

    @Test
    fun `a null token keeps the stored one without notifying`() {
        configs.isTokenMappingEnabled = true
        configs.mappedAppToken = "abc"
        var notified = false
        val subscription = MappedTokenChangedEventBus.subscribe { notified = true }

        // A null token neither overwrites the stored one nor posts a change.
        MappedTokenFetchJob(configs).updateMappedToken(null)

        subscription.dispose()
        assertEquals("abc", configs.mappedAppToken)
        assertEquals(false, notified)
    }

    @Test
    fun `a request the backend refuses reaches onFailed with its status code`() {
        val failure = arrayOfNulls<Throwable>(1)
        val done = CountDownLatch(1)
        // The provider returns no token, so the backend refuses the request.
        val request = Request.Builder().endpoint("/mapped_token").tokenProvider(AppTokenProvider { null }).build()

        NetworkManager().doRequest("CORE", Request.TYPE_NORMAL, request, object : Request.Callbacks<RequestResponse, Throwable> {
            override fun onSucceeded(response: RequestResponse?) = done.countDown()
            override fun onFailed(error: Throwable?) {
                failure[0] = error
                done.countDown()
            }
        })

        assertTrue(done.await(10, TimeUnit.SECONDS))
        // The failure's message carries the refusal's 401 status code.
        assertTrue(failure[0]?.message.orEmpty().contains("401"))
    }
}
