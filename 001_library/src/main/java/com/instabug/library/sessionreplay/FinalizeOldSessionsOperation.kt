package com.instabug.library.sessionreplay

import com.instabug.library.internal.filestore.FileOperation
import com.instabug.library.util.extenstions.getOrLogAndReport
import java.io.File

/**
 * Finalizes the given sessions in the session-replay directory and returns the ids that were
 * finalized.
 */
internal class FinalizeOldSessionsOperation(
    private val sessionsIds: List<String>,
    private val fileOperation: FileOperation<SessionDirectory, Boolean>
) : FileOperation<File, List<String>> {

    override fun invoke(input: File): List<String> = sessionsIds.filter { id ->
        runCatching { fileOperation(SessionDirectory(id, input)) }
            .getOrLogAndReport(false, "Failure while finalizing SR session $id", tag = "IBG-SR")
    }
}
