package com.instabug.library.screenshot.analytics.ibgthrowables

/**
 * Stands for a capture error whose cause is unknown, so that it can still be reported.
 */
class UnknownExceptionThrowable(message: String, cause: Throwable?) : Throwable(message, cause)
