package com.instabug.library.internal.filestore

import java.io.File

/**
 * A directory holding one directory per span, named by the span's id; [currentSpanId] names the
 * current one.
 */
open class SpanDirectory(parent: File, child: String) : Directory(parent, child) {
    @Volatile
    var currentSpanId: String? = null

    open fun currentDirectory(): Directory? = currentSpanId?.let { Directory(this, it) }

    /**
     * The spans' directories on disk but the current one.
     */
    open fun spanDirectories(): List<Directory> =
        listFiles { file -> file.isDirectory && file.name != currentSpanId }
            ?.map { Directory(this, it.name) }
            ?: emptyList()
}
