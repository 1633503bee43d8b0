/*
 * Resolves one session's folder as parent/sessionId, plus the paths of its log file, log copy,
 * screenshots directory and screenshots zip inside it.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.FilesCacheDirectory
import com.instabug.library.internal.filestore.Directory
import java.io.File

class SessionDirectory(
    val sessionId: String,
    private val parent: File
) : FilesCacheDirectory {
    /**
     * Each getter builds a fresh File on every access and never touches the disk, so the folder
     * may not exist yet.
     */
    override val filesDirectory: File
        get() = File(parent, sessionId)

    val logsFile: File
        get() = File(filesDirectory, LOG_FILE)

    val logsCopyFile: File
        get() = File(filesDirectory, LOG_FILE_CP)

    val screenshotsDirectory: Directory
        get() = Directory(filesDirectory, "screenshots")

    val screenshotsZipFile: File
        get() = File(filesDirectory, "screenshots-cp.zip")

    companion object {
        private const val LOG_FILE = "logs.txt"
        private const val LOG_FILE_CP = "logs-cp.txt"
    }
}
