package com.instabug.library.factory

/**
 * @suppress
 */
internal interface ParameterizedFactory<out T, P> {

    /**
     * P is only consumed, so only T is covariant.
     */
    fun create(type: P): T

}
