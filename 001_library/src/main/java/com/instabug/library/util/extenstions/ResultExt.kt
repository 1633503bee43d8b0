package com.instabug.library.util.extenstions

import com.instabug.library.core.InstabugCore

/**
 * Gets the value of this [Result] or the [default] value in case of a failure. Does the following upon a failure:
 *
 * - Reports the [exception][Result.exceptionOrNull] to the server using [InstabugCore.reportError]
 *
 * - Logs the message and the [exception][Result.exceptionOrNull] using [logError](message: String, throwable: Throwable, tag: String)
 *
 *  **Note: the result of this method is only getter for the value of this [Result]. Do not use it for any other purpose.**
 *
 * @param default the default value in case of a failure
 * @param message the message to report to the server/logger
 * @param withThrowable whether to include the [Throwable] in the log or to log [message] only.
 * @param tag a custom tag to associate with this log, defaults to "IBG-Core"
 *
 * @see runOrLogAndReport
 */
fun <R> Result<R>.getOrLogAndReport(
    default: R,
    message: String,
    withThrowable: Boolean = false,
    tag: String = "IBG-Core"
): R = runOrLogAndReport(message, withThrowable, tag).getOrDefault(default)

/**
 * Logs this [Result] if it is a failure and returns it. Does the following upon a failure:
 *
 * - Reports the [exception][Result.exceptionOrNull] to the server using [InstabugCore.reportError]
 *
 * - Logs the message and the [exception][Result.exceptionOrNull] using [logError](message: String, throwable: Throwable, tag: String)
 *
 * @param message the message to report to the server/logger
 * @param withThrowable whether to include the [Throwable] in the log or to log [message] only.
 * @param tag a custom tag to associate with this log, defaults to "IBG-Core"
 *
 * @see getOrLogAndReport
 */
fun <R> Result<R>.runOrLogAndReport(
    message: String,
    withThrowable: Boolean = false,
    tag: String = "IBG-Core"
): Result<R> {
    // Failure is reported first and then logged; a success passes through untouched. With message
    // "Load failed" and exception message "timeout", the report text is "Load failed timeout".
    exceptionOrNull()?.let { InstabugCore.reportError(it, "$message ${it.message.orEmpty()}") }
    // Here the two parts are joined directly ("Load failedtimeout"). The Throwable is attached
    // only when withThrowable is true, otherwise null is passed.
    exceptionOrNull()?.let { logError(message = "$message${it.message.orEmpty()}", throwable = it.takeIf { withThrowable }, tag = tag) }
    // The same Result is returned so calls can chain; getOrLogAndReport relies on this to read the
    // value afterwards.
    return this
}
