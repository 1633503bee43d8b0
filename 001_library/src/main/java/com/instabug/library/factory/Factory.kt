/*
 * Declares a producer that builds and returns a value of type T.
 */
package com.instabug.library.factory

/**
 * @suppress
 */
internal interface Factory<out T> {

    fun create(): T


}
