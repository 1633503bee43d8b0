/*
 * Tests network interception as a whole. A configuration applier reads a features response into a
 * preference-backed provider, and the interceptor delegate, the sanitizers and the broadcaster act
 * on that provider's values. setUp applies one response that sets a 64-byte body limit, W3C trace
 * options, per-interceptor switches, GraphQL and extra auto-masking keys, and it counts the change
 * notifications. The delegate is built with a constant trace-context generator, so injected
 * traceparent headers are predictable. Body tests read the returned wrapping stream to its end,
 * then check what the ready callback captured.
 */
package com.instabug.library.networkinterception

import com.instabug.library.Instabug
import com.instabug.library.internal.crossplatform.CoreFeaturesController
import com.instabug.library.internal.sharedpreferences.corePrefFactory
import com.instabug.library.invocation.InstabugInvocationEvent
import com.instabug.library.model.NetworkLog
import com.instabug.library.networkinterception.config.CorePrefNetworkInterceptionConfigurationProvider
import com.instabug.library.networkinterception.config.NetworkInterceptionConfigApplier
import com.instabug.library.networkinterception.config.NetworkInterceptionDefaults
import com.instabug.library.networkinterception.delegate.DefaultNetworkInterceptorDelegate
import com.instabug.library.networkinterception.delegate.Utf8CodePointEvaluator
import com.instabug.library.networkinterception.delegate.extract.ImmediateInputStreamExtractor
import com.instabug.library.networkinterception.delegate.extract.InputStreamExtractor
import com.instabug.library.networkinterception.delegate.extract.InputStreamWrapperFactory
import com.instabug.library.networkinterception.delegate.extract.InputStreamWrapperParams
import com.instabug.library.networkinterception.delegate.validate.BodyBytesValidator
import com.instabug.library.networkinterception.delegate.validate.RequestBodyValidator
import com.instabug.library.networkinterception.delegate.validate.ResponseBodyValidator
import com.instabug.library.networkinterception.dispatch.NetworkLogBroadcaster
import com.instabug.library.networkinterception.dispatch.NetworkLogReceiver
import com.instabug.library.networkinterception.externaltrace.TraceContextGenerator
import com.instabug.library.networkinterception.externaltrace.W3CExternalTraceIdFactory
import com.instabug.library.networkinterception.externaltrace.W3CHeadersInjector
import com.instabug.library.networkinterception.gql.GqlQueryMapper
import com.instabug.library.networkinterception.invalidate.InvalidatorChain
import com.instabug.library.networkinterception.model.NetworkLogModel
import com.instabug.library.networkinterception.model.NetworkLogRequestModel
import com.instabug.library.networkinterception.model.NetworkLogResponseModel
import com.instabug.library.networkinterception.sanitization.AutoMaskingSanitizer
import com.instabug.library.networkinterception.sanitization.BodyCaptureSanitizer
import com.instabug.library.networkinterception.sanitization.BodySizeLimitSanitizer
import com.instabug.library.networkinterception.sanitization.ConfigurableAutoMaskingSanitizer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
class NetworkInterceptionTest {

    private lateinit var provider: CorePrefNetworkInterceptionConfigurationProvider
    /**
     * Counts notifyFeaturesStateChanged calls; the apply in setUp makes it 1.
     */
    private var notified = 0
    private lateinit var applier: NetworkInterceptionConfigApplier

    /**
     * The 64-character limit and the okhttp and grpc entries set here are what the body-size and
     * bit-mask assertions below depend on.
     */
    private val config = JSONObject(
        """{"network_log_char_limit": 64, "network_config": {
        "w3c_external_trace_id_enabled": 1.0, "w3c_generated_header": true, "w3c_caught_header": true,
        "an_network_v2": {"okhttp": {"enabled": false}, "grpc": {"res_body_cl": false}, "gql_enabled": true},
        "sdk_automasking": {"enabled": 1.0, "header_additions": ["X-Session"], "query_additions": ["sid"]}}}"""
    )

    @Before
    fun setUp() {
        Instabug.Builder(RuntimeEnvironment.getApplication(), "token", InstabugInvocationEvent.FLOATING_BUTTON).build()
        provider = CorePrefNetworkInterceptionConfigurationProvider(corePrefFactory())
        applier = NetworkInterceptionConfigApplier(provider, object : CoreFeaturesController {
            override fun notifyFeaturesStateChanged() {
                notified++
            }
        })
        // Applying the response in setUp means every test sees this configuration, with notified
        // starting at 1.
        applier.handleFeaturesResponse(config)
    }

    /**
     * The trace-context generator gets constant lambdas, so every delegate built here yields the
     * same traceparent asserted below.
     */
    private fun delegate() = DefaultNetworkInterceptorDelegate(
        GqlQueryMapper(provider),
        InvalidatorChain(listOf(W3CHeadersInjector(W3CExternalTraceIdFactory(provider, TraceContextGenerator({ 0x65a1b2c3L }, { 31 }))))),
        RequestBodyValidator(provider),
        ResponseBodyValidator(provider),
        InputStreamExtractor(InputStreamWrapperFactory(provider, 512)),
        ImmediateInputStreamExtractor(512, provider, BodyBytesValidator(Utf8CodePointEvaluator()))
    )

    /**
     * Returns the text and size the ready callback received. Reading the returned stream to its
     * end is what lets a wrapping stream report; a null stream is simply not read.
     */
    private fun consume(headers: Map<String, String>, length: Long, body: ByteArray, request: Boolean): Pair<String?, Long?>? {
        var captured: Pair<String?, Long?>? = null
        val onReady = { text: String?, size: Long? -> captured = text to size }
        val stream = if (request) delegate().consumeRequestBody(headers, length, { ByteArrayInputStream(body) }, onReady)
        else delegate().consumeResponseBody(headers, length, { ByteArrayInputStream(body) }, onReady)
        stream?.use { while (it.read() != -1) Unit }
        return captured
    }

    @Test
    fun `a JSON body is captured by the stream and the eager extractor, GraphQL name read`() {
        val json = """{"user":"é","n":1}"""
        val headers = mapOf("Content-Type" to "application/json", "X-APOLLO-OPERATION-NAME" to "GetUser")
        // The JSON has 18 characters but 19 UTF-8 bytes, because é takes two, and the reported
        // size is the byte count.
        assertEquals(json to 19L, consume(headers, 19, json.toByteArray(), request = true))
        assertEquals("""{"ok":true}""" to 11L, consume(mapOf(), 11, """{"ok":true}""".toByteArray(), request = false))
        // The operation name comes from the X-APOLLO-OPERATION-NAME header.
        assertEquals("GetUser", delegate().getGraphQLQuery(headers))
    }

    @Test
    fun `each stream of one factory checks its UTF-8 from the start`() {
        val factory = InputStreamWrapperFactory(provider, 4)
        fun capture(body: String): Pair<String?, Long?>? {
            var captured: Pair<String?, Long?>? = null
            factory.create(InputStreamWrapperParams(ByteArrayInputStream(body.toByteArray())) { text, size -> captured = text to size })
                .use { it.readAllBytes() }
            return captured
        }
        // "abcé" is 5 bytes ending in a two-byte character; the second capture from the same
        // factory still comes out intact, so no decoding state carries over from the first stream.
        assertEquals("abcé" to 5L, capture("abcé"))
        assertEquals("""{"ok":true}""" to 11L, capture("""{"ok":true}"""))
    }

    @Test
    fun `bodies above the limit, binary, multipart, protobuf or not UTF-8 are replaced`() {
        // A declared length of 65 is over the 64 limit, so the body is replaced by a message and
        // no size is reported, whatever the bytes.
        assertEquals("Body omitted due to its large size > 64 Bytes" to null, consume(mapOf(), 65, ByteArray(0), request = true))
        // Both header spellings used in these cases, content-type and Content-Type, are
        // recognised.
        assertEquals("Request body of type protobuf" to null, consume(mapOf("content-type" to "application/x-protobuf"), 1, ByteArray(0), request = true))
        assertEquals("Binary Payload is not supported by Instabug" to null, consume(mapOf("Content-Type" to "application/octet-stream"), 1, ByteArray(0), request = false))
        assertEquals("multipart body was omitted" to null, consume(mapOf("content-type" to "multipart/form-data"), 1, ByteArray(0), request = true))
        // In UTF-8, 0xC3 must be followed by a continuation byte, and 0x28 is not one, so the text
        // is null while the size is still reported, for responses and requests alike.
        assertEquals(null to 4L, consume(mapOf(), 4, byteArrayOf(0xC3.toByte(), 0x28, 0x41, 0x42), request = false))
        assertEquals(null to 2L, consume(mapOf(), 2, byteArrayOf(0xC3.toByte(), 0x28), request = true))
    }

    @Test
    fun `traceparent injected when absent, captured when present`() {
        val generated = NetworkLogModel.Builder(0, "https://example.com")
        val headers = delegate().invalidateRequestHeaders(mapOf("Accept" to "*/*"), generated)
        // Built from the constant generator values after fixed prefixes: 31 appears as the 8-digit
        // hex 0000001f in each field.
        val traceParent = "00-65a1b2c30000001f65a1b2c30000001f-4942472d0000001f-01"
        assertEquals(mapOf("Accept" to "*/*", "traceparent" to traceParent), headers)
        assertEquals(traceParent, generated.injectableHeaders?.attachedExternalTraceId)

        val captured = NetworkLogModel.Builder(0, "https://example.com")
        // An existing traceparent is left as it is and recorded as captured, and no new one is
        // generated.
        assertEquals(mapOf("traceparent" to "00-ab-cd-01"), delegate().invalidateRequestHeaders(mapOf("traceparent" to "00-ab-cd-01"), captured))
        assertTrue(captured.injectableHeaders!!.isCaptured)
        assertEquals("00-ab-cd-01", captured.injectableHeaders?.attachedCapturedExternalTraceId)
    }

    @Test
    fun `trace ids pad short and cut long hex values`() {
        // Each hex part is 8 digits: 0x123456789 keeps its low 8 digits, 23456789, and 1 is
        // left-padded to 00000001.
        assertEquals(
            "00-23456789000000012345678900000001-4942472d00000001-01",
            TraceContextGenerator({ 0x123456789L }, { 1 })().traceParent
        )
    }

    @Test
    fun `bodies dropped or limited in UTF-8 bytes, headers and queries masked`() {
        // Keys match regardless of case, since the lowercase "x-session" masks the X-Session
        // header.
        val keys = NetworkInterceptionDefaults.getDefaultAutoMaskingKeys() + "x-session"
        val builder = NetworkLogModel.Builder(0, "https://example.com/p?sid=42&page=2").apply {
            requestBuilder = NetworkLogRequestModel.Builder().apply {
                headers = mapOf("Authorization" to "Bearer x", "X-Session" to "s", "Accept" to "json")
                // 33 é characters are 66 UTF-8 bytes, over the 64-byte limit, so this body is
                // replaced; the response's 32 are exactly 64 bytes and survive.
                body = "é".repeat(33)
            }
            responseBuilder = NetworkLogResponseModel.Builder().apply { body = "é".repeat(32) }
        }
        // Size limiting runs before masking. sid appears only in the second key set, which is the
        // one that masks it in the query, while page is kept.
        listOf(BodySizeLimitSanitizer(provider), ConfigurableAutoMaskingSanitizer(keys, keys + "sid", provider)).forEach { it.sanitize(builder) }
        val log = builder.build()
        assertEquals("https://example.com/p?sid=*****&page=2", log.url)
        assertEquals(mapOf("Authorization" to "*****", "X-Session" to "*****", "Accept" to "json"), log.request?.headers)
        assertEquals("Body omitted due to its large size > 64 Bytes", log.request?.body)
        assertEquals("é".repeat(32), log.response?.body)

        // With body capture turned off, BodyCaptureSanitizer clears the response body.
        provider.isNetworkLogBodyEnabledBySDK = false
        assertNull(BodyCaptureSanitizer(provider).sanitize(builder)?.responseBuilder?.body)

        val legacy = NetworkLog().apply {
            url = "https://example.com/p?token=abc&q=x"
            requestHeaders = """{"Cookie":"a","Accept":"b"}"""
        }
        // The legacy NetworkLog keeps its headers as a JSON string, and the masked values are
        // written back in JSON form.
        AutoMaskingSanitizer(keys, keys).sanitize(legacy)
        assertEquals("https://example.com/p?token=*****&q=x", legacy.url)
        assertEquals(JSONObject("""{"Cookie":"*****","Accept":"b"}""").toString(), legacy.requestHeaders)
    }

    @Test
    fun `each receiver gets each log once, a throwing receiver isolated`() {
        val broadcaster = NetworkLogBroadcaster()
        val seen = mutableListOf<Any>()
        val receiver = object : NetworkLogReceiver {
            override fun onNetworkRequestStarted(reference: Any) {
                seen += reference
            }

            override fun onNetworkLogCreated(reference: Any, model: NetworkLogModel) {
                seen += model
            }
        }
        val throwing = object : NetworkLogReceiver {
            override fun onNetworkRequestStarted(reference: Any) = throw IllegalStateException()
            override fun onNetworkLogCreated(reference: Any, model: NetworkLogModel) = throw IllegalStateException()
        }
        // The throwing receiver is registered first, and the recording receiver is registered
        // twice.
        broadcaster += throwing
        broadcaster += receiver
        broadcaster += receiver
        val log = NetworkLogModel.Builder(0, "https://example.com").build()
        broadcaster.onNetworkRequestStarted("call")
        broadcaster.onNetworkLogCreated("call", log)
        // The receiver added twice records each callback once, and the throwing receiver ahead of
        // it does not stop delivery.
        assertEquals(listOf("call", log), seen)
    }

    @Test
    fun `config bit masks per interceptor, and a missing section resets and notifies`() {
        // The assertions show 7 as an interceptor's state with nothing turned off. okhttp enabled
        // false lowers it to 6, and grpc res_body_cl false lowers it to 3, while URL connection,
        // absent from the config, keeps 7.
        assertEquals(6, provider.v2OkHttpInterceptorBEState)
        assertEquals(7, provider.v2UrlConnectionInterceptorBEState)
        assertEquals(3, provider.v2GrpcInterceptorBEState)
        assertTrue(provider.isAttachingGeneratedW3CExternalTraceIdEnabled())
        assertEquals(1, notified)

        // A response without network_config resets every value to its default and still notifies.
        applier.handleFeaturesResponse(JSONObject("{}"))
        assertEquals(2, notified)
        assertFalse(provider.isW3CNetworkExternalTraceIdEnabled())
        assertFalse(provider.isAutoMaskingEnabled)
        assertFalse(provider.v2GqlFeatureAvailable)
        assertEquals(7, provider.v2OkHttpInterceptorBEState)
        assertEquals(emptySet<String>(), provider.autoMaskingBEHeaderKeys)
        // The default cap on body size is 10240 bytes.
        assertEquals(10240L, provider.v2MaxAllowedBodySizeBytes)
    }
}
