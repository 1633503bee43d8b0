/*
 * Tests run real OkHttp calls through InstabugAPMOkhttpInterceptor against a local MockWebServer
 * and check the APMNetworkLog that each call leaves in NetworkLogStore. The store and the GraphQL
 * flag are static and shared, so setUp clears the store and turns the flag back on before each
 * test. graphQlCall posts a fixed query that carries an operation-name header. takeSingleLog then
 * asserts that exactly one log is present and empties the store, so a test can make several calls
 * in a row and check each one alone.
 */
package com.instabug.library.apmokhttplogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.instabug.apm.model.APMNetworkLog;
import com.instabug.apm.networkinterception.APMNetworkLogWrapper;
import com.instabug.apm.networkinterception.NetworkLogStore;
import com.instabug.apm.networking.ApmNetworkInterceptorHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class InstabugAPMOkhttpInterceptorTest {
    /**
     * Bound to loopback on port 0 in setUp, so the OS picks a free port; server.url() always gives
     * the port actually used.
     */
    private final MockWebServer server = new MockWebServer();
    private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new InstabugAPMOkhttpInterceptor()).build();

    @Before
    public void setUp() throws IOException {
        NetworkLogStore.clear();
        // One test turns this flag off, so it must be reset here or later tests would run with
        // GraphQL handling disabled.
        ApmNetworkInterceptorHelper.graphQlEnabled = true;
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private String graphQlCall(String responseBody) throws IOException {
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody(responseBody));
        // The tests expect this header's value, GetUser, to come back as the log's GraphQL query
        // name.
        Request request = new Request.Builder().url(server.url("/graphql"))
                .header("X-APOLLO-OPERATION-NAME", "GetUser")
                .post(RequestBody.create("{\"query\":\"{user}\"}", MediaType.get("application/json"))).build();
        // try-with-resources closes the response after its body has been read in full.
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }

    private APMNetworkLog takeSingleLog() {
        List<APMNetworkLog> logs = NetworkLogStore.getLogs();
        assertEquals(1, logs.size());
        // Clearing here lets the next call in the same test be checked as the only stored log.
        NetworkLogStore.clear();
        return logs.get(0);
    }

    @Test
    public void okHttpCallStoresOneLog() throws Exception {
        String body = graphQlCall("{\"errors\":[{\"message\":\"denied\"}]}");

        APMNetworkLog log = takeSingleLog();
        assertEquals("{\"errors\":[{\"message\":\"denied\"}]}", body);
        assertEquals("POST", log.getMethod());
        assertEquals(server.url("/graphql").toString(), log.getUrl());
        JSONObject requestHeaders = new JSONObject(log.getRequestHeaders());
        // The name was set in upper case on the request, but the test looks it up in lower case.
        assertEquals("GetUser", requestHeaders.getString("x-apollo-operation-name"));
        // 18 is the length of the body {"query":"{user}"}, which is all ASCII, so its bytes equal
        // its characters.
        assertEquals("18", requestHeaders.getString("content-length"));
        // OkHttp adds charset=utf-8 when a String body is created with a media type that has none.
        assertEquals("application/json; charset=utf-8", log.getRequestContentType());
        assertEquals("{\"query\":\"{user}\"}", log.getRequestBody());
        assertEquals(18L, log.getRequestBodySize());
        assertEquals(200, log.getResponseCode());
        assertEquals("application/json", new JSONObject(log.getResponseHeaders()).getString("content-type"));
        assertEquals(body, log.getResponseBody());
        assertEquals(body.length(), log.getResponseBodySize());
        assertEquals("GetUser", log.getGraphQlQueryName());
        // A non-empty errors array in the response is expected to produce the fixed message
        // GraphQLError.
        assertEquals("GraphQLError", log.getServerSideErrorMessage());
        assertTrue(log.getStartTime() > 0 && log.getTotalDuration() >= 0);
    }

    @Test
    public void graphQlErrorOnlyForANonEmptyErrorsArrayWhenEnabled() throws Exception {
        // Three cases give no error message: an empty errors array, a body that is not JSON, and
        // the flag turned off. With the flag off the query name is also null, but the body is
        // still kept.
        graphQlCall("{\"data\":{},\"errors\":[]}");
        assertNull(takeSingleLog().getServerSideErrorMessage());

        graphQlCall("not json");
        assertNull(takeSingleLog().getServerSideErrorMessage());

        ApmNetworkInterceptorHelper.graphQlEnabled = false;
        graphQlCall("{\"errors\":[{\"message\":\"denied\"}]}");
        APMNetworkLog log = takeSingleLog();
        assertNull(log.getServerSideErrorMessage());
        assertNull(log.getGraphQlQueryName());
        assertEquals("{\"errors\":[{\"message\":\"denied\"}]}", log.getResponseBody());
    }

    @Test
    public void ioExceptionIsRecordedAndRethrown() {
        IOException offline = new IOException("offline");
        // Interceptors added later sit deeper in OkHttp's chain, so this throw reaches the APM
        // interceptor as a failed call, and no request reaches the server.
        OkHttpClient failing = client.newBuilder().addInterceptor(chain -> {
            throw offline;
        }).build();

        IOException thrown = assertThrows(IOException.class,
                () -> failing.newCall(new Request.Builder().url(server.url("/")).build()).execute());

        // The same instance comes back, not a wrapped copy.
        assertSame(offline, thrown);

        APMNetworkLog log = takeSingleLog();
        // The cast expects the stored log to be the wrapper itself, which keeps the exception.
        assertSame(offline, ((APMNetworkLogWrapper) log).getException());
        assertEquals("IOException", log.getErrorMessage());
        // No response arrived, so the code stays at 0.
        assertEquals(0, log.getResponseCode());
        assertEquals("GET", log.getMethod());
    }
}
