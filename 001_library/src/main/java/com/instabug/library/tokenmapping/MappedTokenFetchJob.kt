/*
 * A network job that, when started, sends a GET to the mapped_token endpoint, authorised with the
 * current app token. It passes the returned token to the supplied configuration. A failed request
 * is only logged.
 */
package com.instabug.library.tokenmapping

import com.instabug.library.InstabugNetworkJob
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.library.util.InstabugSDKLogger
import org.json.JSONObject

class MappedTokenFetchJob(private val tokenMappingConfigs: TokenMappingConfigurations) :
    InstabugNetworkJob() {
    private val callbacks = object : Request.Callbacks<RequestResponse, Throwable> {
        override fun onSucceeded(response: RequestResponse?) {
            // A missing response or body is ignored, so the stored token stays as it is.
            if (response == null || response.responseBody == null) return

            val jsonObject = JSONObject(response.responseBody.toString())
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // is passed on as null.
            if (jsonObject.isNull("token")) {
                updateMappedToken(null)
            } else {
                updateMappedToken(jsonObject.optString("token"))
            }
        }

        override fun onFailed(throwable: Throwable?) {
            throwable?: return
            InstabugSDKLogger.e("IBG-Core", "Error while fetching mapped token", throwable)
        }
    }

    private fun buildRequest(): Request {
        val request = Request.Builder()
            .endpoint("/mapped_token")
            .method("GET")
            .tokenProvider(InstabugAppTokenProvider())

        return request.build()
    }

    private fun fetchMappedToken() {
        TokenMappingServiceLocator.getNetworkManager()
            .doRequest(
                "CORE",
                Request.TYPE_NORMAL,
                buildRequest(),
                callbacks
            )
    }

    /**
     * A new token is saved and announced only when it is non-empty, differs from the stored one,
     * and mapping is enabled. When mapping is disabled, the stored token is reset to empty
     * whatever arrived. Example: mapping enabled, stored "abc", received null leaves "abc"
     * untouched.
     */
    fun updateMappedToken(newMappedToken: String?) {
        when {
            !newMappedToken.isNullOrEmpty() &&
                tokenMappingConfigs.mappedAppToken != newMappedToken &&
                tokenMappingConfigs.isTokenMappingEnabled -> {
                    tokenMappingConfigs.mappedAppToken = newMappedToken
                    MappedTokenChangeNotifier.notifyChange()
             }
            !tokenMappingConfigs.isTokenMappingEnabled -> // clear the old value when the feature is disabled
                tokenMappingConfigs.mappedAppToken = ""
        }
    }

    override fun start() {
        fetchMappedToken()
    }
}
