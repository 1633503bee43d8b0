package com.instabug.library.sessionreplay

import com.instabug.library.internal.filestore.FileOperation
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Finalizes an ended session's directory: its logs file becomes the logs copy and its screenshots
 * go into the screenshots archive, the files to upload; the originals are then deleted.
 */
internal class ReplayEventSource : FileOperation<SessionDirectory, Boolean> {

    override fun invoke(input: SessionDirectory): Boolean {
        input.logsFile.takeIf { it.exists() }?.let { logs ->
            logs.copyTo(input.logsCopyFile, overwrite = true)
            logs.delete()
        }
        val screenshots = input.screenshotsDirectory
        screenshots.listFiles()?.sortedBy { it.name }?.takeIf { it.isNotEmpty() }?.let { files ->
            ZipOutputStream(input.screenshotsZipFile.outputStream()).use { zip ->
                files.forEach { file ->
                    zip.putNextEntry(ZipEntry(file.name))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        }
        screenshots.deleteRecursively()
        return true
    }
}
