package com.instabug.library.sessionreplay

import com.instabug.library.internal.filestore.FileOperation

/**
 * Deletes the old spans that hold no file and returns the bytes the others hold together.
 */
internal class CleanupSpansOperation : FileOperation<List<SessionDirectory>, Long?> {

    override fun invoke(input: List<SessionDirectory>): Long? = input.sumOf { span ->
        val directory = span.filesDirectory
        val files = directory.walkTopDown().filter { it.isFile }.toList()
        if (files.isEmpty()) directory.deleteRecursively()
        files.sumOf { it.length() }
    }
}
