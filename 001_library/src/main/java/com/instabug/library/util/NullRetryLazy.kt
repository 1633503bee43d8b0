package com.instabug.library.util

/**
 * Memoizes the first non-null value that [initializer] gives; a null result is asked again next time.
 */
class ParameterizedNullRetryLazy<in P, out T : Any>(private val initializer: (P) -> T?) {
    @Volatile
    private var value: T? = null

    fun get(param: P): T? = value ?: synchronized(this) {
        value ?: initializer(param)?.also { value = it }
    }
}

fun <P, T : Any> parameterizedNullRetryLazy(initializer: (P) -> T?) = ParameterizedNullRetryLazy(initializer)
