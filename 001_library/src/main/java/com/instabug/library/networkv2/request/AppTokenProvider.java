package com.instabug.library.networkv2.request;

import androidx.annotation.Nullable;

/**
 * Gives the app token that authorises a request.
 */
public interface AppTokenProvider {

    @Nullable
    String getAppToken();
}
