package com.instabug.library.internal.storage.cache.dbv2

/**
 * A value bound to a `?` of a where clause; [isSecured] marks values that hold user data.
 */
class IBGWhereArg(val value: String, val isSecured: Boolean)
