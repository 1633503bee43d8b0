package com.instabug.library.networkinterception.config

/**
 * The built-in values of the network interception settings.
 */
object NetworkInterceptionDefaults {

    const val MAX_ALLOWED_BODY_SIZE_BYTES = 10240L

    /**
     * 1 (enabled) + 2 (request body) + 4 (response body).
     */
    const val INTERCEPTOR_BE_STATE = 7

    private val SENSITIVE_KEYS = setOf(
        "authorization", "proxy-authorization", "cookie", "set-cookie", "x-api-key", "api_key",
        "apikey", "token", "access_token", "refresh_token", "password", "secret", "client_secret"
    )

    /**
     * Masked in headers and queries whatever the backend adds.
     */
    @JvmStatic
    fun getDefaultAutoMaskingKeys(): Set<String> = SENSITIVE_KEYS

    @JvmStatic
    fun getDefaultV2SanitizationQueryParams(): Set<String> = SENSITIVE_KEYS
}
