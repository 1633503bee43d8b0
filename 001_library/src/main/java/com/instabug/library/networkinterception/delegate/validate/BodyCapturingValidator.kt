package com.instabug.library.networkinterception.delegate.validate

/**
 * Decides from the headers and the content length whether a body is captured. The first value
 * allows capture; when it is false, the second is the text to log instead of the body, if any.
 */
internal interface BodyCapturingValidator {
    fun validate(headers: Map<String, String>, contentLength: Long): Pair<Boolean, String?>?
}
