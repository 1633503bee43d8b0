/*
 * Defines integer ids for the stages of an OkHttp call, from DNS lookup through connecting and the
 * request and response transfer to call end or failure; an OkHttpEvent's id holds one of them.
 */
package com.instabug.library.networkinterception.okhttp.model

/**
 * With SOURCE retention, the annotation exists only at compile time, so code reads just the
 * companion's constants at runtime.
 */
@Retention(AnnotationRetention.SOURCE)
internal annotation class OkHttpEventId {
    companion object {
        const val DNS_START = 0
        const val DNS_END = 1
        const val CONNECT_START = 2
        const val SECURE_CONNECT_START = 3
        const val SECURE_CONNECT_END = 4
        const val CONNECT_END = 5
        const val CONNECT_FAILED = 6
        const val REQUEST_HEADERS_START = 7
        const val REQUEST_HEADERS_END = 8
        const val REQUEST_BODY_START = 9
        const val REQUEST_BODY_END = 10
        const val REQUEST_FAILED = 11
        const val RESPONSE_HEADERS_START = 12
        const val RESPONSE_HEADERS_END = 13
        const val RESPONSE_BODY_START = 14
        const val RESPONSE_BODY_END = 15
        const val RESPONSE_FAILED = 16
        const val CALL_END = 17
        const val CALL_FAILED = 18
    }
}
