/*
 * Logging helpers that pass the message to InstabugSDKLogger at verbose, debug, warning or error
 * level, under the core tag unless another tag is given. log and logDebug both write at debug
 * level. constructErrorMessage builds the text for an error from an optional message and a
 * throwable.
 */
package com.instabug.library.util.extenstions

import com.instabug.library.util.InstabugSDKLogger

private const val CORE_TAG = "IBG-Core"

fun log(message: String, tag: String = CORE_TAG) = InstabugSDKLogger.d(tag, message)

/**
 * The JvmName keeps this receiver form from clashing on the JVM with the top-level log, since both
 * compile to a static method taking two strings.
 */
@JvmName("logReceiver")
fun String.log(tag: String = CORE_TAG) = log(this, tag)

fun logVerbose(message: String, tag: String = CORE_TAG) = InstabugSDKLogger.v(tag, message)

@JvmName("logVerboseReceiver")
fun String.logVerbose(tag: String = CORE_TAG) = logVerbose(this, tag)

fun logDebug(message: String, tag: String = CORE_TAG) = InstabugSDKLogger.d(tag, message)

fun String.logWarning(tag: String = CORE_TAG) = InstabugSDKLogger.w(tag, this)

fun logError(message: String, throwable: Throwable? = null, tag: String = CORE_TAG) =
    InstabugSDKLogger.e(tag, message, throwable)

/**
 * Example: "Upload failed" with an IOException that has no message gives "Upload failed:
 * IOException"; a null message leaves only the throwable part.
 */
fun constructErrorMessage(message: String?, throwable: Throwable): String =
    listOfNotNull(message, throwable.message ?: throwable.javaClass.simpleName).joinToString(": ")

@JvmName("constructErrorMessageReceiver")
fun String?.constructErrorMessage(throwable: Throwable): String = constructErrorMessage(this, throwable)
