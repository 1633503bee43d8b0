package com.instabug.library.networkv2

object BodyBufferHelper {
    private const val MAX_BODY_SIZE = 1024L * 1024L

    /** True for a body of at most 1 MB; an unknown size (-1) is allowed. */
    @JvmStatic
    fun isBodySizeAllowed(size: Long): Boolean = size <= MAX_BODY_SIZE

    @JvmStatic
    fun isMultipartType(contentType: String?): Boolean =
        contentType?.trim()?.startsWith("multipart/", ignoreCase = true) == true
}
