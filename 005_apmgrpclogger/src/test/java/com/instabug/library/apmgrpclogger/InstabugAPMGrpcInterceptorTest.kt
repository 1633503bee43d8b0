/*
 * Runs a unary gRPC call through InstabugAPMGrpcInterceptor against an in-process server and
 * checks the log left in NetworkLogStore. Requests and replies are plain text through a String
 * marshaller, so body sizes equal the text's byte lengths. The greeter either replies or fails
 * with the status code named by the request's prefix. A server interceptor records the traceparent
 * it receives and stamps a content type on the response headers. Tests read the store right after
 * the blocking call returns, so they rely on the log being stored by then. singleLog clears the
 * store after each read, which lets one test check several calls in turn.
 */
package com.instabug.library.apmgrpclogger

import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.NetworkLogStore
import com.instabug.apm.networking.ApmNetworkInterceptorHelper
import io.grpc.CallOptions
import io.grpc.ClientInterceptors
import io.grpc.ForwardingServerCall
import io.grpc.ManagedChannel
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.Server
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.ServerInterceptors
import io.grpc.ServerServiceDefinition
import io.grpc.Status
import io.grpc.inprocess.InProcessChannelBuilder
import io.grpc.inprocess.InProcessServerBuilder
import io.grpc.stub.ClientCalls
import io.grpc.stub.ServerCalls
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.InputStream

class InstabugAPMGrpcInterceptorTest {
    /**
     * UTF-8 text in both directions. "ibg" is 3 bytes and "hello ibg" is 9, the sizes checked
     * below.
     */
    private val text = object : MethodDescriptor.Marshaller<String> {
        override fun stream(value: String): InputStream = value.byteInputStream()
        override fun parse(stream: InputStream) = stream.readBytes().decodeToString()
    }
    private val sayHello = MethodDescriptor.newBuilder(text, text).setType(MethodDescriptor.MethodType.UNARY)
        .setFullMethodName("greeter.Greeter/SayHello").build()
    private val contentType = Metadata.Key.of("content-type", Metadata.ASCII_STRING_MARSHALLER)
    private val traceparent = Metadata.Key.of("traceparent", Metadata.ASCII_STRING_MARSHALLER)
    private var receivedTraceparent: String? = null
    private lateinit var server: Server
    private lateinit var channel: ManagedChannel

    /** Replies "hello <name>"; a name that is a status code fails with it, and with a trailer after "+". */
    private val greeter = ServerCalls.asyncUnaryCall<String, String> { name, reply ->
        val code = Status.Code.entries.firstOrNull { name.startsWith(it.name) }
        if (code == null) {
            reply.onNext("hello $name")
            reply.onCompleted()
        } else {
            // A trailing "+" adds a "reason" trailer, the one thing that separates the two
            // UNAVAILABLE cases below.
            val trailers = Metadata().apply { if (name.endsWith("+")) put(Metadata.Key.of("reason", Metadata.ASCII_STRING_MARSHALLER), "x") }
            reply.onError(code.toStatus().asRuntimeException(trailers))
        }
    }

    private val headers = object : ServerInterceptor {
        override fun <ReqT, RespT> interceptCall(call: ServerCall<ReqT, RespT>, headers: Metadata, next: ServerCallHandler<ReqT, RespT>): ServerCall.Listener<ReqT> {
            // Keeps whatever traceparent reached the server, or null if none was sent.
            receivedTraceparent = headers.get(traceparent)
            return next.startCall(object : ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT>(call) {
                // Only replies that send headers carry this type. The error replies are expected
                // to log plain application/grpc instead.
                override fun sendHeaders(headers: Metadata) = super.sendHeaders(headers.apply { put(contentType, "application/grpc+proto") })
            }, headers)
        }
    }

    @Before
    fun setUp() {
        NetworkLogStore.clear()
        // The flag is global, so it is set on again before each test.
        ApmNetworkInterceptorHelper.grpcInterceptionEnabled = true
        val service = ServerServiceDefinition.builder("greeter.Greeter").addMethod(sayHello, greeter).build()
        // Server and channel share the name "apm-test", which links them in-process.
        // directExecutor runs handlers on the calling thread.
        server = InProcessServerBuilder.forName("apm-test").directExecutor().addService(ServerInterceptors.intercept(service, headers)).build().start()
        channel = InProcessChannelBuilder.forName("apm-test").directExecutor().build()
    }

    @After
    fun tearDown() {
        channel.shutdownNow()
        server.shutdownNow()
    }

    /**
     * Failed statuses come back as a failed Result instead of throwing out of the test.
     */
    private fun call(name: String) = runCatching {
        ClientCalls.blockingUnaryCall(ClientInterceptors.intercept(channel, InstabugAPMGrpcInterceptor()), sayHello, CallOptions.DEFAULT, name)
    }

    private fun singleLog(): APMNetworkLog = NetworkLogStore.logs.also { assertEquals(1, it.size) }[0].also { NetworkLogStore.clear() }

    @Test
    fun grpcCallStoresOneLog() {
        assertEquals("hello ibg", call("ibg").getOrThrow())

        val log = singleLog()
        // The URL is built from the channel authority and the service part of the full method
        // name. The method part goes into grpcMethodName, and the HTTP method stays null.
        assertEquals("grpc://${channel.authority()}/greeter.Greeter", log.url)
        assertNull(log.method)
        assertEquals("SayHello", log.grpcMethodName)
        assertEquals(3L, log.requestBodySize)
        assertEquals(9L, log.responseBodySize)
        // On success responseCode is 0 and clientErrorCode holds -1, meaning none.
        assertEquals(0, log.responseCode)
        assertEquals(-1, log.clientErrorCode)
        assertEquals("application/grpc+proto", log.responseContentType)
        assertEquals("application/grpc+proto", log.requestContentType)
        assertEquals(log.generatedTraceparent, receivedTraceparent)
        assertTrue(receivedTraceparent!!.matches(Regex("00-[0-9a-f]{32}-[0-9a-f]{16}-01")))
        assertTrue(log.startTime!! > 0 && log.totalDuration in 0..10_000)
    }

    @Test
    fun statusCodesSplitIntoClientAndServerErrors() {
        // NOT_FOUND with no trailers is logged as a client error, so responseCode is -1 and no
        // server-side message is set.
        call("NOT_FOUND")
        singleLog().run {
            assertEquals(Status.Code.NOT_FOUND.value(), clientErrorCode)
            assertEquals(-1, responseCode)
            assertEquals("NOT_FOUND", errorMessage)
            assertNull(serverSideErrorMessage)
        }

        // FAILED_PRECONDITION is logged on the server side: its code becomes responseCode and its
        // name serverSideErrorMessage.
        call("FAILED_PRECONDITION")
        singleLog().run {
            assertEquals(Status.Code.FAILED_PRECONDITION.value(), responseCode)
            assertEquals(-1, clientErrorCode)
            assertEquals("FAILED_PRECONDITION", serverSideErrorMessage)
            assertEquals("application/grpc", responseContentType)
            assertEquals("application/grpc", requestContentType)
        }

        call("UNAVAILABLE")
        assertEquals(Status.Code.UNAVAILABLE.value(), singleLog().clientErrorCode)

        // The same UNAVAILABLE code moves to the server side once the reply carries a trailer.
        call("UNAVAILABLE+")
        singleLog().run {
            assertEquals(Status.Code.UNAVAILABLE.value(), responseCode)
            assertEquals("UNAVAILABLE", serverSideErrorMessage)
        }
    }

    @Test
    fun disabledInterceptionStoresNothing() {
        ApmNetworkInterceptorHelper.grpcInterceptionEnabled = false

        assertEquals("hello off", call("off").getOrThrow())

        // With interception off, no traceparent may reach the server and nothing may be stored,
        // though the call itself still succeeds.
        assertNull(receivedTraceparent)
        assertTrue(NetworkLogStore.logs.isEmpty())
    }
}
