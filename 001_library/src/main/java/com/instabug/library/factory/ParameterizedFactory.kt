/*
 * Declares a producer that builds a T from a given parameter.
 */
package com.instabug.library.factory

/**
 * @suppress
 */
internal interface ParameterizedFactory<P, out T> {

    fun create(type: P): T

}
