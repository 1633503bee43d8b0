package com.instabug.library.tokenmapping

import org.json.JSONObject

/**
 * Saves the "token_mapping" switch; when on, fetches the mapped token, when off, clears it.
 */
class TokenMappingConfigsHandlerImpl : TokenMappingConfigsHandler {
    override fun handleFeaturesResponse(featuresResponse: JSONObject) {
        val configs = TokenMappingServiceLocator.getTokenMappingConfigs()
        configs.isTokenMappingEnabled = featuresResponse.optBoolean("token_mapping", false)
        if (configs.isTokenMappingEnabled) {
            TokenMappingServiceLocator.getTokenMappingSync().start()
        } else {
            configs.mappedAppToken = ""
        }
    }
}
