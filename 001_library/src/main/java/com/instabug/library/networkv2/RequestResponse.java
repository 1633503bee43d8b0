package com.instabug.library.networkv2;

import androidx.annotation.Nullable;

/**
 * The status code and the body text that the backend answered.
 */
public class RequestResponse {

    private final int responseCode;
    @Nullable
    private final Object responseBody;

    public RequestResponse(int responseCode, @Nullable Object responseBody) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Nullable
    public Object getResponseBody() {
        return responseBody;
    }
}
