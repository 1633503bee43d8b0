/*
 * Gives the replay directory, the current and old span directories, and a way to run file
 * operations on the replay directory.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.FilesCacheDirectory
import com.instabug.library.internal.filestore.FileOperation
import java.io.File
import java.util.concurrent.Future

/**
 * The session-replay directory and its span (session) directories.
 */
internal interface SessionDirectoryProvider : FilesCacheDirectory {
    /**
     * Null means there is no current span, and ReplayManager then refuses logs.
     */
    fun getCurrentSpanDirectory(): SessionDirectory?

    fun getOldSpansDirectories(): List<SessionDirectory>

    fun setCurrentSpanId(spanId: String?)

    fun <T> submitOnSessionReplayDirectory(operation: FileOperation<File, T>): Future<T?>
}
