/*
 * Names who a failed gRPC status code is blamed on.
 */
package com.instabug.library.apmgrpclogger

internal enum class ErrorCodeTrigger {
    SERVER, CLIENT, BOTH;
}
