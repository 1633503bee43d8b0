package com.instabug.library.networkinterception.delegate.extract

/**
 * Reads a body of type T as text for the log, handing the text and the byte count to onBodyReady.
 * Returns the body the caller goes on with (a wrapper of it), or null when the body was consumed.
 */
internal interface BodyExtractor<T> {
    fun extract(body: T, onBodyReady: (String?, Long?) -> Unit): T?
}
