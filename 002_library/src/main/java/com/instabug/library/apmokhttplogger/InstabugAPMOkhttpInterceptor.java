/*
 * An OkHttp interceptor that records each request as an APM network log, when the OkHttp version
 * exposes Chain.call() and native interception is enabled. Otherwise it passes the request through
 * untouched. The log is opened through the repository keyed by the call, then filled with method,
 * URL, headers, start time and, for GraphQL requests, the query name. After the request is sent
 * with any trace headers added, the response or IOException fills in the end time, status and body
 * details, and the repository's end closes the log. Failures in logging are reported and swallowed
 * so the app's request still proceeds, and an IOException from the network is rethrown after
 * logging.
 */
package com.instabug.library.apmokhttplogger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.apm.logger.APMLogger;
import com.instabug.apm.networking.ApmNetworkInterceptorHelper;
import com.instabug.library.apm_network_log_repository.NetworkLogRepository;
import com.instabug.library.apmokhttplogger.model.OkHttpApmNetworkLog;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.di.ApmNetworkServiceLocator;
import com.instabug.library.diagnostics.IBGDiagnostics;
import com.instabug.library.networkv2.BodyBufferHelper;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstabugAPMOkhttpInterceptor implements Interceptor {
    private static final String TAG = "InstabugAPMOkhttpInterceptor";

    private static final String CONTENT_TYPE = "content-type";
    private static final String CONTENT_LENGTH = "content-length";


    public static final String APOLLO_GRAPH_QL_QUERY_NAME_KEY = "x-apollo-operation-name";
    public static final String IBG_GRAPH_QL_HEADER = "ibg-graphql-header";
    public static final String APOLLO_GRAPH_QL_ERROR_KEY = "errors";
    public static final String GRAPH_QL_SERVER_SIDE_ERROR = "GraphQLError";

    private boolean canCaptureRequests(@NonNull Chain chain){
        return isOkHttpVersionSupported(chain) && ApmNetworkInterceptorHelper.isNativeInterceptionEnabled();
    }

    @NonNull
    private static Response continueChainWithoutCapturing(@NonNull Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }

    /**
     * Header names are lowercased so later lookups by CONTENT_TYPE and CONTENT_LENGTH match
     * however the server spelled them; a repeated header name keeps only its last value.
     */
    private Map<String, String> getResponseHeaders(@NonNull Response networkResponse) {
        Map<String, String> headersMap = new HashMap<>();

        Headers headers = networkResponse.headers();

        for (int i = 0; i < headers.size(); i++) {
            headersMap.put(headers.name(i).toLowerCase(), headers.value(i));
        }

        return headersMap;
    }

    private Map<String, String> getRequestHeaders(@NonNull Request request, @Nullable RequestBody requestBody) throws IOException {
        Map<String, String> headersMap = new HashMap<>();

        // Body-derived content-type and content-length go in first, so an explicit request header
        // with the same lowercased name overwrites them. A length of -1 means OkHttp does not know
        // it, so it is left out.
        if (requestBody != null) {
            MediaType mediaType = requestBody.contentType();
            if (mediaType != null) {
                headersMap.put(CONTENT_TYPE, mediaType.toString());
            }

            if (requestBody.contentLength() != -1) {
                headersMap.put(CONTENT_LENGTH, String.valueOf(requestBody.contentLength()));
            }
        }
        Headers headers = request.headers();
        for (int i = 0; i < headers.size(); i++) {
            headersMap.put(headers.name(i).toLowerCase(), headers.value(i));
        }

        return headersMap;
    }

    /**
     * Returns a placeholder for multipart bodies or sizes the helper rejects, so large or binary
     * uploads are not copied. Otherwise the body is written into a fresh buffer and read as UTF-8.
     * Returns null if writing fails.
     */
    @Nullable
    private static String bodyToString(final RequestBody request) {
        try {
            MediaType mediaType = request.contentType();
            String contentType = mediaType != null ? mediaType.toString() : "";
            if (BodyBufferHelper.isMultipartType(contentType)) {
                return "multipart body was omitted";
            }
            if(!BodyBufferHelper.isBodySizeAllowed(request.contentLength())) {
                return "Body omitted due to its large size > 1MB";
            }
            Buffer buffer = new Buffer();
            request.writeTo(buffer);
            return buffer.readUtf8();
        } catch (IOException e) {
            InstabugSDKLogger.e(TAG, "Failed to read request body", e);
            return null;
        }
    }

    /**
     * Setup errors are caught and reported rather than thrown, so networkLog may be null or only
     * partly filled. Every later step checks for null and then skips logging while the request
     * still goes out.
     */
    private Response populateNetworkResponse(@NonNull Chain chain) throws IOException {
        boolean isGraphQl = false;
        boolean shouldInterceptGraphQl = false;
        OkHttpApmNetworkLog networkLog = null;
        Request originalRequest = chain.request();
        Request request = originalRequest;
        try {
            Map<String, String> requestHeaders;
            networkLog = getNetworkLogRepository().createNetworkLog(chain.call());
            InstabugSDKLogger.v(TAG, "populate network request started");
            RequestBody requestBody = request.body();

            networkLog.setMethod(request.method());
            networkLog.setUrl(request.url().toString());

            requestHeaders = getRequestHeaders(originalRequest, requestBody);
            isGraphQl = isGraphQLRequest(requestHeaders);
            shouldInterceptGraphQl = shouldProcessGraphQLRequest(isGraphQl);

            if (shouldInterceptGraphQl) {
                networkLog.setGraphQlQueryName(getQueryName(requestHeaders));
            }

            if (isGraphQl) {
                // Runs after getQueryName but before setRequestHeaders, so the query name can come
                // from the IBG header, while the recorded headers and the sent request no longer
                // contain it. This works because the removal also drops the key from
                // requestHeaders.
                request = removeIBGGraphQlHeaderIfPresent(requestHeaders, request);
            }

            networkLog.setRequestHeaders(ObjectMapper.toJson(requestHeaders).toString());
            networkLog.setRequestContentType(requestHeaders.get(CONTENT_TYPE));

            String startedRequestFormat = "Request [$method] $url has started.";
            APMLogger.d(startedRequestFormat.replace("$method", request.method())
                    .replace("$url", request.url().toString()));

        } catch (Throwable t) {
            reportException(t);
        }


        // Timestamps are taken after setup so header collection is not counted. Start time is
        // wall-clock milliseconds times 1000, i.e. microseconds, while min and max times use
        // nanoTime for the duration.
        if (networkLog != null) {
            networkLog.setMinTime(System.nanoTime());
            networkLog.setStartTime(System.currentTimeMillis() * 1000);
        }

        try {
            Request requestCopy = injectExternalTraceIdIfPossible(request, chain.call());
            Response response = chain.proceed(requestCopy);
            handleRequestBody(networkLog, requestCopy);
            handleResponse(networkLog, shouldInterceptGraphQl, isGraphQl, response, chain.call());
            return response;
        } catch (IOException e) {
            handleRequestBody(networkLog, request);
            handleExceptionResponse(networkLog, e, chain.call());
            throw e;
        }
    }

    /**
     * The call's existing traceparent header, if any, is passed to the repository. A null list
     * means nothing to add. Headers are appended with addHeader, not replaced. Any error falls
     * back to the original request so tracing never blocks the call.
     */
    private Request injectExternalTraceIdIfPossible(Request request, Call call) {
        try {
            List<Pair<String, String>> traceHeaders =
                    getNetworkLogRepository().getExternalTraceHeaders(call, request.header("traceparent"));
            if (traceHeaders == null) return request;
            Request.Builder newRequestBuilder = request.newBuilder();

            for (Pair<String, String> traceHeader : traceHeaders) {
                newRequestBuilder.addHeader(traceHeader.getFirst(), traceHeader.getSecond());
            }

            return newRequestBuilder.build();
        } catch (Throwable throwable) {
            IBGDiagnostics.reportNonFatal(throwable,
                    "InstabugAPMOkhttpInterceptor Error occurred while injecting \"IBG-TRACE-ID\"");
            return request;
        }
    }

    private void handleRequestBody(@Nullable OkHttpApmNetworkLog networkLog, Request request) {
        try {
            RequestBody requestBody = request.body();
            if (networkLog == null || requestBody == null) return;
            // Size is stored as OkHttp reports it, which can be -1 when the length is unknown.
            networkLog.setRequestBodySize(requestBody.contentLength());
            networkLog.setRequestBody(bodyToString(requestBody));
        } catch (Exception e) {
            InstabugSDKLogger.e(TAG, "Failed to handle Request body", e);
        }
    }

    @NonNull
    private static NetworkLogRepository getNetworkLogRepository() {
        return ApmNetworkServiceLocator.getNetworkLogRepository();
    }

    private void handleResponse(OkHttpApmNetworkLog networkLog, boolean shouldInterceptGraphQl, boolean isGraphQl, Response response, Call call) {
        if (networkLog == null || response == null) {
            return;
        }
        try {
            updateNetworkLog(networkLog, shouldInterceptGraphQl, isGraphQl, response);
            InstabugSDKLogger.v(TAG, "inserting network log");
            // A null exception marks the call as finished without a network failure.
            getNetworkLogRepository().end(call, null);
        } catch (Throwable t) {
            reportException(t);
        }
    }

    private void updateNetworkLog(@NonNull OkHttpApmNetworkLog networkLog, boolean shouldInterceptGraphQl, boolean isGraphQl, @NonNull Response response) {
        networkLog.setMaxTime(System.nanoTime());
        networkLog.setResponseCode(response.code());

        // A positive status code clears any earlier error message, since a response did arrive.
        if (response.code() > 0) {
            networkLog.setErrorMessage(null);
        }
        Map<String, String> headers = getResponseHeaders(response);

        networkLog.setResponseHeaders(ObjectMapper.toJson(headers).toString());
        networkLog.setResponseContentType(headers.get(CONTENT_TYPE));
        String responseBodySize = headers.get(CONTENT_LENGTH);

        // Only a header value is used here. A non-numeric content-length makes parseLong throw,
        // which handleResponse reports, and end is then not reached. For GraphQL the size is
        // overwritten below with the buffered body size.
        if (responseBodySize != null) {
            networkLog.setResponseBodySize(Long.parseLong(responseBodySize));
        }
        handleGraphQlResponseBody(networkLog, shouldInterceptGraphQl, isGraphQl, response);
    }

    /**
     * Only GraphQL responses have their body read, because doing so buffers the whole body in
     * memory. An OutOfMemoryError from that is reported and caught so the app's response is still
     * returned.
     */
    private void handleGraphQlResponseBody(@NonNull OkHttpApmNetworkLog networkLog, boolean shouldProcessGraphQlResponse, boolean isGraphQl, @NonNull Response response) {
        if (!isGraphQl) {
            return;
        }
        try {
            if (response.body() != null) {
                ResponseBodyReader responseBodyReader = new ResponseBodyReader(response.body());
                networkLog.setResponseBodySize(responseBodyReader.getSize());
                String responseBodyString = responseBodyReader.readBodyString();
                networkLog.setResponseBody(responseBodyString);

                // The body is stored for any GraphQL request, but the errors check runs only when
                // GraphQL interception is enabled.
                if (shouldProcessGraphQlResponse) {
                    String errorMessage = getGraphQlServerSideErrorMessage(responseBodyString);
                    if (errorMessage != null) {
                        networkLog.setServerSideErrorMessage(errorMessage);
                    }
                }
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            InstabugCore.reportError(outOfMemoryError, "Not enough memory for saving response");
            InstabugSDKLogger.e(TAG, "Not enough memory for saving response", outOfMemoryError);
        } catch (Exception e) {
            InstabugSDKLogger.e(TAG, "Failed to get response body", e);
        }
    }

    private void handleExceptionResponse(OkHttpApmNetworkLog networkLog, IOException e, Call call) {
        if (networkLog == null) {
            return;
        }
        try {
            networkLog.setMaxTime(System.nanoTime());
            // The error message is the exception's simple class name, for example
            // SocketTimeoutException. Response code 0 marks that no response arrived.
            networkLog.setErrorMessage(e.getClass().getSimpleName());
            networkLog.setResponseCode(0);
            getNetworkLogRepository().end(call, e);
            InstabugSDKLogger.e(TAG, "Failed to proceed request", e);
        } catch (Throwable t) {
            reportException(t);
        }
    }

    private boolean shouldProcessGraphQLRequest(boolean isGraphQl) {
        return isGraphQl && isGraphQlRequestsInterceptionEnabled();
    }

    /**
     * Keys are matched in lowercase, which works because the header map is lowercased and both
     * constants are already lowercase.
     */
    private boolean isGraphQLRequest(@Nullable Map<String, String> headers) {
        return headers != null && (
                headers.containsKey(APOLLO_GRAPH_QL_QUERY_NAME_KEY) ||
                headers.containsKey(IBG_GRAPH_QL_HEADER));
    }

    private boolean isGraphQlRequestsInterceptionEnabled() {
        return ApmNetworkInterceptorHelper.isGraphQlEnabled();
    }

    @Nullable
    private String getQueryName(@Nullable Map<String, String> headers) {
        if (headers != null) {
            String apolloQueryNameHeaderValue = headers.get(APOLLO_GRAPH_QL_QUERY_NAME_KEY);
            if (apolloQueryNameHeaderValue != null) {
                return apolloQueryNameHeaderValue;
            }
            return headers.get(IBG_GRAPH_QL_HEADER);
        }
        return null;
    }

    @Nullable
    private String getGraphQlServerSideErrorMessage(@Nullable String responseBody) {
        if (responseBody != null) {
            try {
                JSONObject responseJsonObject = new JSONObject(responseBody);
                JSONArray errors = responseJsonObject.optJSONArray(APOLLO_GRAPH_QL_ERROR_KEY);
                if (errors != null && errors.length() != 0) {
                    return GRAPH_QL_SERVER_SIDE_ERROR;
                }
            } catch (JSONException ignored) {

            }
        }
        return null;
    }

    /**
     * Reporting failures are themselves caught, so diagnostics can never break the app's request.
     */
    private void reportException(Throwable throwable) {
        try {
            IBGDiagnostics.reportNonFatal(throwable, "Exception while trying to intercept an OkHttp request");
            InstabugSDKLogger.e(TAG, "Exception while trying to intercept an OkHttp request", throwable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every intercept with no cached result, so an unsupported version logs the message
     * for each request.
     */
    private boolean isOkHttpVersionSupported(Chain chain) {
        try {
            // Chain.call() throws on OkHttp versions that don't support it
            chain.call();
            return true;
        } catch (Throwable throwable) {
            APMLogger.e("OkHttp requests won't be captured because the OkHttp version you are using isn't supported by Instabug. Please upgrade to OkHttp V3.14.0 or above.");
            return false;
        }
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        if (canCaptureRequests(chain)) {
            return populateNetworkResponse(chain);
        } else {
            return continueChainWithoutCapturing(chain);
        }
    }

    /**
     * Mutates the passed map as well as building a new request, so callers' header maps stay in
     * step with what is sent.
     */
    Request removeIBGGraphQlHeaderIfPresent(@Nullable Map<String, String> headers, @NonNull Request request) {
        if (headers != null && headers.containsKey(IBG_GRAPH_QL_HEADER)) {
            headers.remove(IBG_GRAPH_QL_HEADER);
            return request.newBuilder().removeHeader(IBG_GRAPH_QL_HEADER).build();
        }
        return request;
    }

}
