/*
 * Deletes the file a FileSelector picks inside a directory, doing nothing when the selector
 * returns null or the file is absent; errors are caught and passed to runOrLogAndReport.
 */
package com.instabug.library.internal.filestore

import com.instabug.library.util.extenstions.deleteDefensive
import com.instabug.library.util.extenstions.logVerbose
import com.instabug.library.util.extenstions.runOrLogAndReport
import com.instabug.library.util.extenstions.takeIfExists

internal class DeleteFile<C:Directory>(
    private val fileSelector: FileSelector<C>
) : FileOperation<C,Unit> {

    override fun invoke(input: C) {
        runCatching {
            logVerbose("[File Op] Deleting file in parent directory $input")
            fileSelector(input)?.takeIfExists()?.deleteDefensive()
        }.runOrLogAndReport("[File Op] Error while deleting file.")
    }
}
