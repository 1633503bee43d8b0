/*
 * Adds the Instabug APM interceptor to an OkHttpClient builder.
 */
@file:TransformationClass

package com.instabug.library.util

import com.instabug.library.apmokhttplogger.InstabugAPMOkhttpInterceptor
import com.instabug.library.transform.TransformationClass
import com.instabug.library.transform.TransformationMethod
import okhttp3.OkHttpClient

@TransformationMethod
internal fun OkHttpClient.Builder.addInstabugApmInterceptor() {
    // Skipped when one is already in the list, so repeated calls on the same builder add it only
    // once.
    if (interceptors().none { it is InstabugAPMOkhttpInterceptor }) {
        addInterceptor(InstabugAPMOkhttpInterceptor())
    }
}
