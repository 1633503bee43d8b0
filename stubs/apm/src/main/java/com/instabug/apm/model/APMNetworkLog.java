/* Stand-in for the vendor's separate APM SDK (com.instabug.apm), not served: one APM network log. */
package com.instabug.apm.model;

import androidx.annotation.Nullable;

public interface APMNetworkLog {
    @Nullable String getMethod();
    void setMethod(@Nullable String method);
    @Nullable String getUrl();
    void setUrl(@Nullable String url);
    @Nullable String getRequestHeaders();
    void setRequestHeaders(@Nullable String requestHeaders);
    @Nullable String getResponseHeaders();
    void setResponseHeaders(@Nullable String responseHeaders);
    @Nullable String getRequestBody();
    void setRequestBody(@Nullable String requestBody);
    @Nullable String getResponseBody();
    void setResponseBody(@Nullable String responseBody);
    long getRequestBodySize();
    void setRequestBodySize(long requestBodySize);
    long getResponseBodySize();
    void setResponseBodySize(long responseBodySize);
    @Nullable String getRequestContentType();
    void setRequestContentType(@Nullable String requestContentType);
    @Nullable String getResponseContentType();
    void setResponseContentType(@Nullable String responseContentType);
    int getResponseCode();
    void setResponseCode(int responseCode);
    int getClientErrorCode();
    void setClientErrorCode(int clientErrorCode);
    @Nullable String getErrorMessage();
    void setErrorMessage(@Nullable String errorMessage);
    @Nullable String getServerSideErrorMessage();
    void setServerSideErrorMessage(@Nullable String serverSideErrorMessage);
    @Nullable String getGraphQlQueryName();
    void setGraphQlQueryName(@Nullable String graphQlQueryName);
    @Nullable String getGrpcMethodName();
    void setGrpcMethodName(@Nullable String grpcMethodName);
    @Nullable Long getStartTime();
    void setStartTime(@Nullable Long startTime);
    long getTotalDuration();
    void setTotalDuration(long totalDuration);
    @Nullable String getLatencySpansJsonString();
    void setLatencySpansJsonString(@Nullable String latencySpansJsonString);
    @Nullable String getGeneratedTraceparent();
    void setGeneratedTraceparent(@Nullable String traceparent);
    @Nullable String getCapturedTraceparent();
    void setCapturedTraceparent(@Nullable String traceparent);
}
