/*
 * A plain mutable holder of one request's URL and its two header texts, each nullable and null
 * until its setter runs.
 */
package com.instabug.library.model;

import androidx.annotation.Nullable;

/**
 * A network log of the legacy form: headers kept as JSON object text.
 */
public class NetworkLog {

    @Nullable
    private String url;
    /**
     * Stored as given: nothing here checks that the text is a JSON object or parses it.
     */
    @Nullable
    private String requestHeaders;
    @Nullable
    private String responseHeaders;

    @Nullable
    public String getUrl() {
        return url;
    }

    public void setUrl(@Nullable String url) {
        this.url = url;
    }

    @Nullable
    public String getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(@Nullable String requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    @Nullable
    public String getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * Overwrites any earlier value; passing null clears it.
     */
    public void setResponseHeaders(@Nullable String responseHeaders) {
        this.responseHeaders = responseHeaders;
    }
}
