/*
 * Creates the file a FileSelector picks inside a directory, but only when the selector returns a
 * file that does not exist yet; any exception is caught and passed to runOrLogAndReport rather
 * than thrown.
 */
package com.instabug.library.internal.filestore

import com.instabug.library.util.extenstions.createNewFileDefensive
import com.instabug.library.util.extenstions.logDebug
import com.instabug.library.util.extenstions.logVerbose
import com.instabug.library.util.extenstions.runOrLogAndReport
import com.instabug.library.util.extenstions.takeUnlessExists

internal class CreateNewFile<C:Directory>(
    private val fileSelector: FileSelector<C>
) : FileOperation<C,Unit> {

    override fun invoke(input: C) {
        runCatching {
            logVerbose("[File Op] Creating new file in parent directory $input")
            fileSelector(input)
                ?.let { selectedFile ->
                    logDebug("[File Op] Selected file $selectedFile for operations")
                    // A null from the selector or from takeUnlessExists skips creation and falls
                    // through to the already-exists log.
                    selectedFile.takeUnlessExists()
                }
                ?.createNewFileDefensive()
                ?: logVerbose("[File Op] Selected file already exists")
        }.runOrLogAndReport("[File Op] Error while creating new file.")
    }
}
