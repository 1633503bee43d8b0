package com.instabug.library.sessionreplay

import com.instabug.library.internal.filestore.FileOperation
import java.io.File

/**
 * This class is responsible for deleting all the files for an SR session
 */
internal class DeleteSessionFilesOperation(
    private val sessionId: String
) : FileOperation<File, Unit> {

    /**
     * input is the base directory from which this session's SessionDirectory is resolved before
     * its files directory is deleted.
     */
    override fun invoke(input: File) {
        SessionDirectory(sessionId = sessionId, parent = input)
            .deleteFilesDirectory()
    }
}
