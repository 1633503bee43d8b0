package com.instabug.library.sanitize

/**
 * This interface is a functional operation used for the key, value properties value.
 */
 fun interface Validator<T> {

    /**
     * This function validate the data
     * @param item It can be key, value etc ...
     * @return Boolean value determine whether data is valid or not
     */
    fun isValid(item: T): Boolean
}
