package com.instabug.library.sessionreplay.monitoring

/**
 * A session's file could not be stored; [errorCode] tells why.
 */
internal class SessionStorageException(val errorCode: String, cause: Throwable?) : Exception(errorCode, cause)
