/*
 * Tests the OkHttp APM interceptor and event listener against a local MockWebServer by reading
 * what each call leaves in the shared NetworkLogStore. setUp empties that store and sets the three
 * global ApmNetworkInterceptorHelper flags before each test, so a test that turns a flag off does
 * not affect the next one. The interceptor writes its log by the time the call returns. Latency
 * spans and the listener's end of a call are handled as tasks posted through
 * InterceptorsServiceLocator, so tests that use the listener call flushLogging before reading. The
 * last two tests check the repository under threads and the extension helpers that install the
 * interceptor and wrap listener factories.
 */
package com.instabug.library.apmokhttplogger

import com.instabug.apm.di.InterceptorsServiceLocator
import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.APMNetworkLogWrapper
import com.instabug.apm.networkinterception.NetworkLogStore
import com.instabug.apm.networking.ApmNetworkInterceptorHelper
import com.instabug.library.apm_okhttp_event_listener.InstabugApmOkHttpEventListener
import com.instabug.library.di.ApmNetworkServiceLocator
import com.instabug.library.util.addInstabugApmInterceptor
import com.instabug.library.util.wrapInInstabugListenerFactory
import okhttp3.Call
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ApmOkHttpTest {
    /**
     * One server per test instance. tearDown shuts it down, including in tests that never start
     * it.
     */
    private val server = MockWebServer()
    private val json = "application/json".toMediaType()

    @Before
    fun setUp() {
        // The store and the flags below are static state shared by every test, so they are reset
        // here rather than per test.
        NetworkLogStore.clear()
        ApmNetworkInterceptorHelper.nativeInterceptionEnabled = true
        ApmNetworkInterceptorHelper.graphQlEnabled = true
        ApmNetworkInterceptorHelper.networkSpansEnabled = true
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Binds to IPv4 loopback with port 0, so the OS picks a free port; server.url then reports
     * that port.
     */
    private fun start() = server.start(InetAddress.getByName("127.0.0.1"), 0)

    /**
     * Posts a marker task behind any logging work already queued and waits up to 5 seconds for it.
     * The await result is ignored, so on a timeout the later assertions report the failure.
     */
    private fun flushLogging() {
        val latch = CountDownLatch(1)
        InterceptorsServiceLocator.postNetworkLoggingTask { latch.countDown() }
        latch.await(5, TimeUnit.SECONDS)
    }

    /**
     * Fails unless exactly one log was stored, then returns it.
     */
    private fun singleLog(): APMNetworkLog = NetworkLogStore.logs.also { assertEquals(1, it.size) }[0]

    @Test
    fun interceptorStoresOneLogPerCall() {
        start()
        // The body is a GraphQL error payload, which is what turns into serverSideErrorMessage
        // "GraphQLError" below.
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("""{"errors":[{"message":"no"}]}"""))
        val client = OkHttpClient.Builder().addInterceptor(InstabugAPMOkhttpInterceptor()).build()
        // ibg-graphql-header carries the operation name. It must be stripped before sending (see
        // the server-side check) and left out of the recorded headers, while its value becomes
        // graphQlQueryName.
        val request = Request.Builder().url(server.url("/graphql?q=1"))
            .header("ibg-graphql-header", "GetUser").header("X-Custom", "v")
            .post("""{"query":"{user}"}""".toRequestBody(json)).build()

        val body = client.newCall(request).execute().use { it.body!!.string() }

        assertEquals("""{"errors":[{"message":"no"}]}""", body)
        val sent = server.takeRequest()
        assertNull(sent.getHeader("ibg-graphql-header"))
        val log = singleLog()
        // The injected header follows the W3C traceparent layout: version 00, 32 hex digits of
        // trace id, 16 of parent id, flags 01. The same string must be kept on the log.
        assertTrue(sent.getHeader("traceparent")!!.matches(Regex("00-[0-9a-f]{32}-[0-9a-f]{16}-01")))
        assertEquals(sent.getHeader("traceparent"), log.generatedTraceparent)
        assertEquals("POST", log.method)
        assertEquals(server.url("/graphql?q=1").toString(), log.url)
        // Request headers are stored as a JSON object with lower-cased names, so "X-Custom" is
        // read back as "x-custom".
        val requestHeaders = JSONObject(log.requestHeaders!!)
        assertEquals("v", requestHeaders.getString("x-custom"))
        assertFalse(requestHeaders.has("ibg-graphql-header"))
        // OkHttp's toRequestBody appends charset=utf-8 to a media type that has none, and the log
        // keeps that full value.
        assertEquals("application/json; charset=utf-8", log.requestContentType)
        assertEquals("""{"query":"{user}"}""", log.requestBody)
        // 18 is the UTF-8 byte length of {"query":"{user}"}.
        assertEquals(18L, log.requestBodySize)
        assertEquals(200, log.responseCode)
        // The response type is kept exactly as the server set it, with no charset added.
        assertEquals("application/json", log.responseContentType)
        assertEquals(body, log.responseBody)
        assertEquals(body.length.toLong(), log.responseBodySize)
        assertEquals("GetUser", log.graphQlQueryName)
        assertEquals("GraphQLError", log.serverSideErrorMessage)
        // Only a sanity range is checked for the duration, since real timing varies.
        assertTrue(log.startTime!! > 0 && log.totalDuration in 0..10_000)
    }

    @Test
    fun disabledInterceptionPassesThroughUnrecorded() {
        start()
        server.enqueue(MockResponse().setBody("ok"))
        // The flag is turned off after setUp and after nothing else has been built, so the
        // interceptor has to read it on each call.
        ApmNetworkInterceptorHelper.nativeInterceptionEnabled = false
        val client = OkHttpClient.Builder().addInterceptor(InstabugAPMOkhttpInterceptor()).build()

        val body = client.newCall(Request.Builder().url(server.url("/")).build()).execute().use { it.body!!.string() }

        assertEquals("ok", body)
        // With interception off, neither the traceparent header nor a log may appear.
        assertNull(server.takeRequest().getHeader("traceparent"))
        assertTrue(NetworkLogStore.logs.isEmpty())
    }

    @Test
    fun largeAndMultipartBodiesAreOmitted() {
        start()
        // One byte over 1024 * 1024, the smallest size that must trip the omission.
        val large = "x".repeat(1024 * 1024 + 1)
        server.enqueue(MockResponse().setBody(large))
        server.enqueue(MockResponse().setBody("ok"))
        val client = OkHttpClient.Builder().addInterceptor(InstabugAPMOkhttpInterceptor()).build()

        client.newCall(Request.Builder().url(server.url("/")).header("X-APOLLO-OPERATION-NAME", "Big")
            .post(large.toRequestBody(json)).build()).execute().use { assertEquals(large, it.body!!.string()) }
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("a", "b").build()
        client.newCall(Request.Builder().url(server.url("/")).post(multipart).build()).execute().close()

        // The destructuring relies on logs being stored in call order: the large call first, then
        // the multipart one.
        val (bigLog, multipartLog) = NetworkLogStore.logs
        assertEquals("Body omitted due to its large size > 1MB", bigLog.requestBody)
        // The body text is replaced, but the size still reports the real byte count.
        assertEquals(large.length.toLong(), bigLog.requestBodySize)
        assertEquals("Body omitted due to its large size > 1MB", bigLog.responseBody)
        assertEquals(large.length.toLong(), bigLog.responseBodySize)
        // Multipart request bodies are replaced even though this one is tiny.
        assertEquals("multipart body was omitted", multipartLog.requestBody)
    }

    @Test
    fun eventListenerAddsSpansToTheSameLog() {
        // A self-signed certificate for "localhost" that the client alone trusts, so the call
        // performs a real TLS handshake and yields a tls span.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val serverCertificates = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        val clientCertificates = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        server.useHttps(serverCertificates.sslSocketFactory(), false)
        start()
        server.enqueue(MockResponse().setBody("secure"))
        val appEvents = mutableListOf<String>()
        // The app's own listener. Passing it into the Instabug factory must not stop it receiving
        // its events (checked at the end).
        val appFactory = EventListener.Factory {
            object : EventListener() {
                override fun callStart(call: Call) { appEvents += "callStart" }
                override fun proxySelectStart(call: Call, url: HttpUrl) { appEvents += "proxySelectStart" }
                override fun proxySelectEnd(call: Call, url: HttpUrl, proxies: List<Proxy>) { appEvents += "proxySelectEnd" }
                override fun callEnd(call: Call) { appEvents += "callEnd" }
            }
        }
        val client = OkHttpClient.Builder()
            .addInterceptor(InstabugAPMOkhttpInterceptor())
            .eventListenerFactory(InstabugApmOkHttpEventListener.Factory(appFactory))
            .dns(object : Dns { override fun lookup(hostname: String) = listOf(InetAddress.getByName("127.0.0.1")) })
            .sslSocketFactory(clientCertificates.sslSocketFactory(), clientCertificates.trustManager)
            .build()
        val url = server.url("/spans").newBuilder().host("localhost").build()

        client.newCall(Request.Builder().url(url).post("abc".toRequestBody(json)).build()).execute().use { it.body!!.string() }
        // Spans reach the log through the logging thread, so it must drain first.
        flushLogging()

        val log = singleLog()
        assertEquals(200, log.responseCode)
        assertEquals("abc", log.requestBody)
        val spans = JSONArray(log.latencySpansJsonString!!)
        val names = (0 until spans.length()).map { spans.getJSONObject(it) }
        // Span names are expected in exactly this order, one span each.
        assertEquals(listOf("dns_lkp", "cnct_hs", "tls", "u_rq", "srv_prc", "d_rt"), names.map { it.getString("n") })
        // Every span needs a positive start in st_mus, a non-negative dur_mus, and no fail key.
        assertTrue(names.all { it.getLong("st_mus") > 0 && it.getLong("dur_mus") >= 0 && !it.has("fail") })
        assertEquals(listOf("callStart", "proxySelectStart", "proxySelectEnd", "callEnd"), appEvents)
    }

    @Test
    fun failedCallIsOneLogWithItsExceptionAndStartTimeWhenListenerEndsLast() {
        // Sits after the APM interceptor and throws before any connection. The APM interceptor
        // therefore sees the failure, and port 9 is never contacted.
        val failing = Interceptor { throw IOException("offline") }
        val client = OkHttpClient.Builder()
            .addInterceptor(InstabugAPMOkhttpInterceptor())
            .addInterceptor(failing)
            .eventListenerFactory(null.wrapInInstabugListenerFactory())
            .build()

        // Blocks the logging thread until the call has failed, so the listener's queued work
        // finishes after the interceptor. The test checks that this still yields one log and not
        // two.
        val loggingThreadBusy = CountDownLatch(1)
        InterceptorsServiceLocator.postNetworkLoggingTask { loggingThreadBusy.await() }

        val thrown = runCatching { client.newCall(Request.Builder().url("http://127.0.0.1:9/").build()).execute() }
        loggingThreadBusy.countDown()
        flushLogging()

        val log = singleLog()
        assertEquals("offline", thrown.exceptionOrNull()!!.message)
        // The wrapper must keep the very exception instance the caller saw.
        assertSame(thrown.exceptionOrNull(), (log as APMNetworkLogWrapper).exception)
        // With no response the code is 0, and errorMessage is the exception's simple class name.
        assertEquals(0, log.responseCode)
        assertEquals("IOException", log.errorMessage)
        assertTrue(log.startTime!! > 0 && log.totalDuration in 0..10_000)
    }

    @Test(timeout = 30_000)
    fun callsStartedAtOnceOnThreadsEachKeepTheirLog() {
        val repository = ApmNetworkServiceLocator.getNetworkLogRepository()
        val client = OkHttpClient()
        // 4 lists of 5000 unexecuted calls give 20000 distinct Call objects. Each list is owned by
        // one thread.
        val calls = List(4) { List(5000) { client.newCall(Request.Builder().url("http://127.0.0.1/").build()) } }
        // Each thread creates logs in the shared repository for its own calls at the same time as
        // the others.
        val threads = calls.map { own -> Thread { own.forEach { repository.createNetworkLog(it) } } }
        threads.forEach(Thread::start)
        threads.forEach(Thread::join)

        // Every one of the 20000 calls must still find its own log after the concurrent writes.
        assertEquals(20000, calls.flatten().count { repository.findNetworkLog(it) != null })
    }

    @Test
    fun addInstabugApmInterceptorAddsOneInterceptor() {
        start()
        server.enqueue(MockResponse().setBody("once"))
        val builder = OkHttpClient.Builder()
        builder.addInstabugApmInterceptor()
        // The second call must be a no-op, which the interceptor count of 1 below confirms.
        builder.addInstabugApmInterceptor()

        builder.build().newCall(Request.Builder().url(server.url("/")).build()).execute().close()

        assertEquals(1, builder.interceptors().size)
        assertEquals(200, singleLog().responseCode)
        val factory = null.wrapInInstabugListenerFactory()
        // Wrapping a factory that is already an Instabug wrapper returns the same instance, not a
        // second layer.
        assertSame(factory, factory.wrapInInstabugListenerFactory())
    }
}
