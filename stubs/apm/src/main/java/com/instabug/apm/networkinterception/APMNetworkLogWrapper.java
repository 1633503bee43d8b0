/* Stand-in for the vendor's separate APM SDK (com.instabug.apm), not served: a log that hands every field on to
 * a given log, inserts it into the stand-in's store and makes the W3C traceparent header to inject. */
package com.instabug.apm.networkinterception;

import androidx.annotation.Nullable;

import com.instabug.apm.model.APMNetworkLog;
import com.instabug.apm.model.DefaultAPMNetworkLog;
import com.instabug.apm.sanitization.Sanitizer;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

public class APMNetworkLogWrapper implements APMNetworkLog {

    public static final String TRACEPARENT = "traceparent";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final APMNetworkLog networkLog;
    @Nullable
    private Exception exception;

    public APMNetworkLogWrapper() {
        this(new DefaultAPMNetworkLog());
    }

    public APMNetworkLogWrapper(APMNetworkLog networkLog) {
        this.networkLog = networkLog;
    }

    /** The exception the log was inserted with, null for a call that got a response. */
    @Nullable
    public Exception getException() {
        return exception;
    }

    /**
     * Runs the sanitizer on this log and stores what it returns; a null result drops the log.
     */
    public void insert(@Nullable Exception exception, @Nullable Sanitizer<APMNetworkLog> sanitizer) {
        this.exception = exception;
        APMNetworkLog sanitized = sanitizer == null ? this : sanitizer.sanitize(this);
        if (sanitized != null) {
            NetworkLogStore.add(sanitized);
        }
    }

    /**
     * A traceparent the app sent itself is kept as captured and nothing is injected; otherwise one is
     * generated once per log and returned as the header to add.
     */
    @Nullable
    public synchronized List<Pair<String, String>> getInjectableHeader(@Nullable String capturedTraceparent) {
        if (capturedTraceparent != null) {
            setCapturedTraceparent(capturedTraceparent);
            return null;
        }
        if (getGeneratedTraceparent() == null) {
            setGeneratedTraceparent(String.format("00-%016x%016x-%016x-01",
                    RANDOM.nextLong() | 1, RANDOM.nextLong(), RANDOM.nextLong() | 1));
        }
        List<Pair<String, String>> headers = new ArrayList<>();
        headers.add(new Pair<>(TRACEPARENT, getGeneratedTraceparent()));
        return headers;
    }

    @Nullable
    public Pair<String, String> getInjectableHeader() {
        List<Pair<String, String>> headers = getInjectableHeader(null);
        return headers == null ? null : headers.get(0);
    }

    @Override
    public @Nullable String getMethod() {
        return networkLog.getMethod();
    }

    @Override
    public void setMethod(@Nullable String method) {
        networkLog.setMethod(method);
    }

    @Override
    public @Nullable String getUrl() {
        return networkLog.getUrl();
    }

    @Override
    public void setUrl(@Nullable String url) {
        networkLog.setUrl(url);
    }

    @Override
    public @Nullable String getRequestHeaders() {
        return networkLog.getRequestHeaders();
    }

    @Override
    public void setRequestHeaders(@Nullable String requestHeaders) {
        networkLog.setRequestHeaders(requestHeaders);
    }

    @Override
    public @Nullable String getResponseHeaders() {
        return networkLog.getResponseHeaders();
    }

    @Override
    public void setResponseHeaders(@Nullable String responseHeaders) {
        networkLog.setResponseHeaders(responseHeaders);
    }

    @Override
    public @Nullable String getRequestBody() {
        return networkLog.getRequestBody();
    }

    @Override
    public void setRequestBody(@Nullable String requestBody) {
        networkLog.setRequestBody(requestBody);
    }

    @Override
    public @Nullable String getResponseBody() {
        return networkLog.getResponseBody();
    }

    @Override
    public void setResponseBody(@Nullable String responseBody) {
        networkLog.setResponseBody(responseBody);
    }

    @Override
    public long getRequestBodySize() {
        return networkLog.getRequestBodySize();
    }

    @Override
    public void setRequestBodySize(long requestBodySize) {
        networkLog.setRequestBodySize(requestBodySize);
    }

    @Override
    public long getResponseBodySize() {
        return networkLog.getResponseBodySize();
    }

    @Override
    public void setResponseBodySize(long responseBodySize) {
        networkLog.setResponseBodySize(responseBodySize);
    }

    @Override
    public @Nullable String getRequestContentType() {
        return networkLog.getRequestContentType();
    }

    @Override
    public void setRequestContentType(@Nullable String requestContentType) {
        networkLog.setRequestContentType(requestContentType);
    }

    @Override
    public @Nullable String getResponseContentType() {
        return networkLog.getResponseContentType();
    }

    @Override
    public void setResponseContentType(@Nullable String responseContentType) {
        networkLog.setResponseContentType(responseContentType);
    }

    @Override
    public int getResponseCode() {
        return networkLog.getResponseCode();
    }

    @Override
    public void setResponseCode(int responseCode) {
        networkLog.setResponseCode(responseCode);
    }

    @Override
    public int getClientErrorCode() {
        return networkLog.getClientErrorCode();
    }

    @Override
    public void setClientErrorCode(int clientErrorCode) {
        networkLog.setClientErrorCode(clientErrorCode);
    }

    @Override
    public @Nullable String getErrorMessage() {
        return networkLog.getErrorMessage();
    }

    @Override
    public void setErrorMessage(@Nullable String errorMessage) {
        networkLog.setErrorMessage(errorMessage);
    }

    @Override
    public @Nullable String getServerSideErrorMessage() {
        return networkLog.getServerSideErrorMessage();
    }

    @Override
    public void setServerSideErrorMessage(@Nullable String serverSideErrorMessage) {
        networkLog.setServerSideErrorMessage(serverSideErrorMessage);
    }

    @Override
    public @Nullable String getGraphQlQueryName() {
        return networkLog.getGraphQlQueryName();
    }

    @Override
    public void setGraphQlQueryName(@Nullable String graphQlQueryName) {
        networkLog.setGraphQlQueryName(graphQlQueryName);
    }

    @Override
    public @Nullable String getGrpcMethodName() {
        return networkLog.getGrpcMethodName();
    }

    @Override
    public void setGrpcMethodName(@Nullable String grpcMethodName) {
        networkLog.setGrpcMethodName(grpcMethodName);
    }

    @Override
    public @Nullable Long getStartTime() {
        return networkLog.getStartTime();
    }

    @Override
    public void setStartTime(@Nullable Long startTime) {
        networkLog.setStartTime(startTime);
    }

    @Override
    public long getTotalDuration() {
        return networkLog.getTotalDuration();
    }

    @Override
    public void setTotalDuration(long totalDuration) {
        networkLog.setTotalDuration(totalDuration);
    }

    @Override
    public @Nullable String getLatencySpansJsonString() {
        return networkLog.getLatencySpansJsonString();
    }

    @Override
    public void setLatencySpansJsonString(@Nullable String latencySpansJsonString) {
        networkLog.setLatencySpansJsonString(latencySpansJsonString);
    }

    @Override
    public @Nullable String getGeneratedTraceparent() {
        return networkLog.getGeneratedTraceparent();
    }

    @Override
    public void setGeneratedTraceparent(@Nullable String generatedTraceparent) {
        networkLog.setGeneratedTraceparent(generatedTraceparent);
    }

    @Override
    public @Nullable String getCapturedTraceparent() {
        return networkLog.getCapturedTraceparent();
    }

    @Override
    public void setCapturedTraceparent(@Nullable String capturedTraceparent) {
        networkLog.setCapturedTraceparent(capturedTraceparent);
    }
}
