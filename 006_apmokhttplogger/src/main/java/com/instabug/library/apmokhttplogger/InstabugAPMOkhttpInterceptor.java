/*
 * Records each OkHttp call as an APM network log. intercept hands the chain to
 * populateNetworkResponse, which fills an APMNetworkLogWrapper with the start time, method, URL
 * and request headers, proceeds with the call, and then records the request body. On success,
 * handleResponse adds the duration, status and response headers. For requests that carry the
 * Apollo operation-name header it also adds the buffered response body and a GraphQL error marker.
 * On IOException, handleExceptionResponse records the failure and the exception is rethrown. Both
 * paths end by inserting the log with the OkHttp sanitizer from InterceptorsServiceLocator.
 */
package com.instabug.library.apmokhttplogger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.instabug.apm.di.InterceptorsServiceLocator;
import com.instabug.apm.logger.APMLogger;
import com.instabug.apm.networking.ApmNetworkInterceptorHelper;
import com.instabug.apm.networkinterception.APMNetworkLogWrapper;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.diagnostics.IBGDiagnostics;
import com.instabug.library.networkv2.BodyBufferHelper;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link Interceptor} for OkHttp that records network requests when they are sent and
 * received by the server.
 */
public class InstabugAPMOkhttpInterceptor implements Interceptor {

    private static final String TAG = "InstabugAPMOkhttpInterceptor";

    private static final String CONTENT_TYPE = "content-type";
    private static final String CONTENT_LENGTH = "content-length";

    public static final String APOLLO_GRAPH_QL_QUERY_NAME_KEY = "x-apollo-operation-name";
    public static final String APOLLO_GRAPH_QL_ERROR_KEY = "errors";

    public static final String GRAPH_QL_SERVER_SIDE_ERROR = "GraphQLError";

    /**
     * Each call replaces this field with its own new log, so it holds the log of whichever call
     * started last.
     */
    @VisibleForTesting
    @Nullable
    APMNetworkLogWrapper networkLogWrapper;

    @Override
    public Response intercept(Chain chain) throws IOException {
        return populateNetworkResponse(chain);
    }

    /**
     * Header names are lowercased so that lookups with CONTENT_TYPE and CONTENT_LENGTH match
     * whatever casing the server used. For a repeated name only the last value survives, so two
     * Set-Cookie headers leave just the second.
     */
    private Map<String, String> getResponseHeaders(@NonNull Response response) {
        Map<String, String> responseHeadersMap = new HashMap<>();
        Headers responseHeaders = response.headers();
        for (int i = 0; i < responseHeaders.size(); i++) {
            responseHeadersMap.put(responseHeaders.name(i).toLowerCase(), responseHeaders.value(i));
        }

        return responseHeadersMap;
    }

    /**
     * Starts from the body's content type and length, then copies the explicit headers over them.
     * An explicit Content-Type header, lowercased to the same key, therefore replaces the body's
     * value. A length of -1 means unknown and is left out.
     */
    private Map<String, String> getRequestHeaders(@NonNull Request request, @Nullable RequestBody requestBody) throws IOException {
        Map<String, String> requestHeadersMap = new HashMap<>();

        if (requestBody != null) {
            if (requestBody.contentType() != null) {
                requestHeadersMap.put(CONTENT_TYPE, requestBody.contentType().toString());
            }

            if (requestBody.contentLength() != -1) {
                requestHeadersMap.put(CONTENT_LENGTH, String.valueOf(requestBody.contentLength()));
            }
        }

        // override content type with custom content type if present

        Headers requestHeaders = request.headers();
        for (int i = 0; i < requestHeaders.size(); i++) {
            String name = requestHeaders.name(i);
            requestHeadersMap.put(name.toLowerCase(), requestHeaders.value(i));
        }

        return requestHeadersMap;
    }

    /**
     * Convert request body to string
     *
     * @param request request body
     * @return body as string
     */
    @Nullable
    private static String bodyToString(RequestBody request) {
        // Multipart bodies and sizes the helper rejects give placeholder text instead of content.
        // Otherwise the body is written into a fresh Buffer and decoded as UTF-8. If writing
        // fails, the failure is logged and null is returned.
        try {
            String contentType = request.contentType() != null ? request.contentType().toString() : "";
            if (BodyBufferHelper.isMultipartType(contentType)) {
                return "multipart body was omitted";
            }
            if (!BodyBufferHelper.isBodySizeAllowed(request.contentLength())) {
                return "body omitted due to its large size > 1MB";
            }
            final Buffer buffer = new Buffer();
            request.writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            InstabugSDKLogger.e(TAG, "Failed to read request body", e);
            return null;
        }
    }

    /**
     * record network response
     *
     * @param chain chain
     * @throws IOException IOException
     */
    private Response populateNetworkResponse(@NonNull Chain chain) throws IOException {

        // networkLog stays null if creating the wrapper throws. Later steps check for null, so the
        // request still goes through, just without a log.
        APMNetworkLogWrapper networkLog = null;

        Request request = chain.request();

        Map<String, String> requestHeaders = null;

        boolean shouldProcessGraphQlRequest = false;

        // Any exception while building the request part of the log is reported and swallowed, so a
        // logging problem does not stop the real request.
        try {
            networkLog = new APMNetworkLogWrapper();

            networkLogWrapper = networkLog;

            InstabugSDKLogger.v(TAG, "populate network request started");

            // The wall-clock milliseconds are multiplied by 1000 to give microseconds, so 1,234 ms
            // is stored as 1,234,000.
            networkLog.setStartTime(System.currentTimeMillis() * 1000);

            RequestBody requestBody = request.body();

            networkLog.setMethod(request.method());

            networkLog.setUrl(request.url().toString());

            requestHeaders = getRequestHeaders(request, requestBody);

            // requestHeaders has lowercased keys, so the lowercase Apollo header constant matches
            // however the client cased the header.
            shouldProcessGraphQlRequest = shouldProcessGraphQLRequest(requestHeaders);

            if (shouldProcessGraphQlRequest)
                networkLog.setGraphQlQueryName(getQueryName(requestHeaders));

            networkLog.setRequestHeaders(ObjectMapper.toJson(requestHeaders).toString());

            networkLog.setRequestContentType(requestHeaders.get(CONTENT_TYPE));

            APMLogger.d("Request [$method] $url has started."
                    .replace("$method", request.method())
                    .replace("$url", request.url().toString()));

        } catch (Exception e) {
            reportException(e);
        }

        // The duration is measured from here with the monotonic nanoTime clock, separately from
        // the wall-clock start time, and is converted to milliseconds when the log is completed.
        long startRequestTime = System.nanoTime();

        Response response;
        try {
            response = chain.proceed(request);

            // The request body is recorded after proceed on both the success path and the failure
            // path. handleRequestBody catches its own exceptions, so it cannot replace the
            // original IOException.
            handleRequestBody(networkLog, request);
        } catch (IOException e) {
            handleRequestBody(networkLog, request);

            handleExceptionResponse(networkLog, e, startRequestTime);

            // Only IOException is caught here. Other exceptions from proceed propagate without a
            // log being inserted.
            throw e;
        }

        handleResponse(networkLog, requestHeaders, shouldProcessGraphQlRequest, response, startRequestTime);

        return response;
    }

    /**
     * The size comes from contentLength, which can be -1 when unknown, and the text comes from
     * bodyToString, which writes the body again.
     */
    private void handleRequestBody(@Nullable APMNetworkLogWrapper networkLog, Request request) {
        try {
            RequestBody requestBody = request.body();

            if (networkLog != null && requestBody != null) {
                networkLog.setRequestBodySize(requestBody.contentLength());

                networkLog.setRequestBody(bodyToString(requestBody));
            }
        } catch (Exception e) {
            InstabugSDKLogger.e(TAG, "Failed to handle Request body", e);
        }
    }

    private void handleResponse(APMNetworkLogWrapper networkLog, @Nullable Map<String, String> requestHeaders, boolean shouldProcessGraphQlRequest, Response response, long startRequestTime) {
        // Nothing is recorded when populateNetworkResponse could not create the log.
        if (networkLog == null || response == null) return;

        try {
            long totalRequestDuration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startRequestTime);
            networkLog.setTotalDuration(totalRequestDuration);

            networkLog.setResponseCode(response.code());

            // A positive status means the server answered, so any error message already on the log
            // is cleared.
            if (response.code() > 0) networkLog.setErrorMessage(null);

            Map<String, String> responseHeaders = getResponseHeaders(response);

            networkLog.setResponseHeaders(ObjectMapper.toJson(responseHeaders).toString());

            networkLog.setResponseContentType(responseHeaders.get(CONTENT_TYPE));

            // The Content-Length value is provisional, because for GraphQL requests the buffered
            // byte count replaces it below. A non-numeric value makes parseLong throw; control
            // then jumps to reportException, and the log is never inserted.
            String contentLengthStringValue = responseHeaders.get(CONTENT_LENGTH);

            if (contentLengthStringValue != null)
                networkLog.setResponseBodySize(Long.parseLong(contentLengthStringValue));

            try {
                // Any request with the Apollo operation-name header has its response body
                // buffered, even when GraphQL interception is disabled. Error detection
                // additionally requires shouldProcessGraphQlRequest.
                if (isGraphQLRequest(requestHeaders)) {
                    InstabugAPMOkHttpBuffer buffer = new InstabugAPMOkHttpBuffer(response);

                    networkLog.setResponseBodySize(buffer.getSize());

                    String responseBody = buffer.getBody();

                    networkLog.setResponseBody(responseBody);

                    if (shouldProcessGraphQlRequest) {
                        String serverSideErrorMessage = getGraphQlServerSideErrorMessage(responseBody);
                        if (serverSideErrorMessage != null)
                            networkLog.setServerSideErrorMessage(serverSideErrorMessage);
                    }
                }
            } catch (OutOfMemoryError oom) {
                InstabugCore.reportError(oom, "Not enough memory for saving response");
                InstabugSDKLogger.e(TAG, "Not enough memory for saving response", oom);
            } catch (Exception e) {
                InstabugSDKLogger.e(TAG, "Failed to get response body", e);
            }

            InstabugSDKLogger.v(TAG, "inserting network log");

            // A null throwable is passed to mark a call that got a response, in contrast to the
            // failure path.
            networkLog.insert(null, InterceptorsServiceLocator.getOkHttpSanitizer());

        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Records a failed call with status 0, the exception's simple class name (for example
     * SocketTimeoutException) and the elapsed time, then passes the exception itself to insert.
     */
    private void handleExceptionResponse(APMNetworkLogWrapper networkLog, IOException e, long startRequestTime) {
        if (networkLog == null) return;

        try {
            long totalRequestDuration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startRequestTime);
            networkLog.setTotalDuration(totalRequestDuration);

            networkLog.setErrorMessage(e.getClass().getSimpleName());

            networkLog.setResponseCode(0);

            networkLog.insert(e, InterceptorsServiceLocator.getOkHttpSanitizer());

            InstabugSDKLogger.e(TAG, "Failed to proceed request", e);
        } catch (Exception anotherException) {
            reportException(anotherException);
        }
    }

    /**
     * True only when the Apollo header is present and GraphQL interception is enabled. This gates
     * the query name and error detection, while isGraphQLRequest alone gates body capture.
     */
    private boolean shouldProcessGraphQLRequest(@NonNull Map<String, String> requestHeaders) {
        return (isGraphQLRequest(requestHeaders) && isGraphQlRequestsInterceptionEnabled());
    }

    /**
     * Checks whether given log contains queryName to indicate GraphQl request
     *
     * @param requestHeaders request headers
     * @return true if request is a GraphQl
     */
    private boolean isGraphQLRequest(@Nullable Map<String, String> requestHeaders) {
        boolean requestIsGraphql;
        // Null headers, which happens when building them failed, count as not GraphQL.
        if (requestHeaders != null) {
            requestIsGraphql = requestHeaders.containsKey(APOLLO_GRAPH_QL_QUERY_NAME_KEY);
        } else {
            requestIsGraphql = false;
        }
        return requestIsGraphql;
    }

    private boolean isGraphQlRequestsInterceptionEnabled() {
        return ApmNetworkInterceptorHelper.Companion.isGraphQlEnabled();
    }

    /**
     * Gets queryName if it exists
     *
     * @param requestHeaders request headers
     * @return queryName
     */
    @Nullable
    private String getQueryName(@Nullable Map<String, String> requestHeaders) {
        // A request sent with x-apollo-operation-name: GetUser yields GetUser.
        if (requestHeaders != null) {
            return requestHeaders.get(APOLLO_GRAPH_QL_QUERY_NAME_KEY);
        }
        return null;
    }

    /**
     * Checks if response is GraphQL with errors
     *
     * @param body response body
     * @return error message if there is an error in response
     */
    @Nullable
    private String getGraphQlServerSideErrorMessage(@Nullable String body) {
        // Returns GraphQLError only when the body parses as a JSON object whose errors key holds a
        // non-empty array, for example {"errors":[{}]}. An empty array, a missing key, or a
        // non-JSON body such as the size placeholder all give null.
        if (body != null) {
            try {
                JSONObject jsonObject = new JSONObject(body);
                JSONArray errorsJsonArray = jsonObject.optJSONArray(APOLLO_GRAPH_QL_ERROR_KEY);
                if (errorsJsonArray != null && errorsJsonArray.length() != 0) {
                    return GRAPH_QL_SERVER_SIDE_ERROR;
                }
            } catch (JSONException e) {
                // not JSON, do nothing
            }
        }
        return null;
    }

    private void reportException(Exception exception) {
        // Wrapped in its own try so that a failure in reporting only prints a stack trace and does
        // not escape the interceptor.
        try {
            IBGDiagnostics.reportNonFatal(exception, "Exception while trying to intercept an OkHttp request");
            InstabugSDKLogger.e(TAG, "Exception while trying to intercept an OkHttp request", exception);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
