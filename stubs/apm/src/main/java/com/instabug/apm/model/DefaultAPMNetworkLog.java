/* Stand-in for the vendor's separate APM SDK (com.instabug.apm), not served: a plain APM network log. */
package com.instabug.apm.model;

import androidx.annotation.Nullable;

public class DefaultAPMNetworkLog implements APMNetworkLog {
    private String method;
    private String url;
    private String requestHeaders;
    private String responseHeaders;
    private String requestBody;
    private String responseBody;
    private long requestBodySize;
    private long responseBodySize;
    private String requestContentType;
    private String responseContentType;
    private int responseCode;
    private int clientErrorCode;
    private String errorMessage;
    private String serverSideErrorMessage;
    private String graphQlQueryName;
    private String grpcMethodName;
    private Long startTime;
    private long totalDuration;
    private String latencySpansJsonString;
    private String generatedTraceparent;
    private String capturedTraceparent;

    @Override
    public @Nullable String getMethod() {
        return method;
    }

    @Override
    public void setMethod(@Nullable String method) {
        this.method = method;
    }

    @Override
    public @Nullable String getUrl() {
        return url;
    }

    @Override
    public void setUrl(@Nullable String url) {
        this.url = url;
    }

    @Override
    public @Nullable String getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public void setRequestHeaders(@Nullable String requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    @Override
    public @Nullable String getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public void setResponseHeaders(@Nullable String responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    @Override
    public @Nullable String getRequestBody() {
        return requestBody;
    }

    @Override
    public void setRequestBody(@Nullable String requestBody) {
        this.requestBody = requestBody;
    }

    @Override
    public @Nullable String getResponseBody() {
        return responseBody;
    }

    @Override
    public void setResponseBody(@Nullable String responseBody) {
        this.responseBody = responseBody;
    }

    @Override
    public long getRequestBodySize() {
        return requestBodySize;
    }

    @Override
    public void setRequestBodySize(long requestBodySize) {
        this.requestBodySize = requestBodySize;
    }

    @Override
    public long getResponseBodySize() {
        return responseBodySize;
    }

    @Override
    public void setResponseBodySize(long responseBodySize) {
        this.responseBodySize = responseBodySize;
    }

    @Override
    public @Nullable String getRequestContentType() {
        return requestContentType;
    }

    @Override
    public void setRequestContentType(@Nullable String requestContentType) {
        this.requestContentType = requestContentType;
    }

    @Override
    public @Nullable String getResponseContentType() {
        return responseContentType;
    }

    @Override
    public void setResponseContentType(@Nullable String responseContentType) {
        this.responseContentType = responseContentType;
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    @Override
    public int getClientErrorCode() {
        return clientErrorCode;
    }

    @Override
    public void setClientErrorCode(int clientErrorCode) {
        this.clientErrorCode = clientErrorCode;
    }

    @Override
    public @Nullable String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void setErrorMessage(@Nullable String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public @Nullable String getServerSideErrorMessage() {
        return serverSideErrorMessage;
    }

    @Override
    public void setServerSideErrorMessage(@Nullable String serverSideErrorMessage) {
        this.serverSideErrorMessage = serverSideErrorMessage;
    }

    @Override
    public @Nullable String getGraphQlQueryName() {
        return graphQlQueryName;
    }

    @Override
    public void setGraphQlQueryName(@Nullable String graphQlQueryName) {
        this.graphQlQueryName = graphQlQueryName;
    }

    @Override
    public @Nullable String getGrpcMethodName() {
        return grpcMethodName;
    }

    @Override
    public void setGrpcMethodName(@Nullable String grpcMethodName) {
        this.grpcMethodName = grpcMethodName;
    }

    @Override
    public @Nullable Long getStartTime() {
        return startTime;
    }

    @Override
    public void setStartTime(@Nullable Long startTime) {
        this.startTime = startTime;
    }

    @Override
    public long getTotalDuration() {
        return totalDuration;
    }

    @Override
    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    @Override
    public @Nullable String getLatencySpansJsonString() {
        return latencySpansJsonString;
    }

    @Override
    public void setLatencySpansJsonString(@Nullable String latencySpansJsonString) {
        this.latencySpansJsonString = latencySpansJsonString;
    }

    @Override
    public @Nullable String getGeneratedTraceparent() {
        return generatedTraceparent;
    }

    @Override
    public void setGeneratedTraceparent(@Nullable String generatedTraceparent) {
        this.generatedTraceparent = generatedTraceparent;
    }

    @Override
    public @Nullable String getCapturedTraceparent() {
        return capturedTraceparent;
    }

    @Override
    public void setCapturedTraceparent(@Nullable String capturedTraceparent) {
        this.capturedTraceparent = capturedTraceparent;
    }
}
