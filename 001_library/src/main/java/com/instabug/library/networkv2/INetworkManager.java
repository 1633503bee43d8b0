package com.instabug.library.networkv2;

import com.instabug.library.networkv2.request.Request;

/**
 * Sends the SDK's requests to the backend; the callbacks get the response or the failure.
 */
public interface INetworkManager {

    void doRequest(String feature, int type, Request request, Request.Callbacks<RequestResponse, Throwable> callbacks);
}
