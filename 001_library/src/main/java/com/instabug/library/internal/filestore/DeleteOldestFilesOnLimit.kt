/*
 * Trims a directory to at most limit files by deleting the least recently modified ones first;
 * failures go to runOrLogAndReport.
 */
package com.instabug.library.internal.filestore

import com.instabug.library.util.extenstions.deleteDefensive
import com.instabug.library.util.extenstions.logVerbose
import com.instabug.library.util.extenstions.runOrLogAndReport

internal class DeleteOldestFilesOnLimit<C : Directory>(
    private val limit: Int
) : FileOperation<C, Unit> {

    override fun invoke(input: C) {
        runCatching {
            logVerbose("[File Op] Deleting oldest files on limit $limit in parent directory $input")
            val existingFiles = input.listFiles()
                ?.sortedWith(compareBy { it.lastModified() })
                ?: emptyList()
            // For example, 7 files with limit 5 gives 2, so the two oldest are deleted; a null
            // listing counts as empty.
            val filesToDeleteCount = existingFiles.size - limit
            if (filesToDeleteCount < 0) return
            for (index in 0 until filesToDeleteCount) {
                existingFiles[index].deleteDefensive()
            }
        }.runOrLogAndReport("[File Op] Error while deleting oldest files on limit.")
    }
}
