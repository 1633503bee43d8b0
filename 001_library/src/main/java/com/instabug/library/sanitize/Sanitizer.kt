package com.instabug.library.sanitize

/**
 * This interface is used to sanitize an object.
 *
 * The basic job of this [Sanitizer] class is to sanitize the values of an object
 */
fun interface Sanitizer<T>{
    /**
     * This function is used to sanitize the values of this object
     */
    fun sanitize(item : T) : T?
}
