package com.instabug.library.util.extenstions

import java.io.InputStream
import java.io.OutputStream

/**
 * Copies bytes from the given [inputStream] to this [OutputStream].
 *
 * When copying large amounts of data, consider wrapping this with [buffered].
 *
 * If an I/O error occurs, the copy may be partially terminated.
 *
 * @param inputStream The stream to read from.
 * @param arraySize The buffer size to use. Must be positive. Default: 1024.
 */
fun OutputStream.write(inputStream: InputStream, arraySize: Int = 1024) {
    // copyTo neither flushes nor closes either stream, so the caller owns both. The byte count it
    // returns is discarded.
    inputStream.copyTo(this, arraySize)
}
