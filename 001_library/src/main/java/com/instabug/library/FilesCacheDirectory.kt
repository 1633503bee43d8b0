package com.instabug.library

import java.io.File

/**
 * A directory that holds a feature's cached files.
 */
interface FilesCacheDirectory {
    val filesDirectory: File?

    fun deleteFilesDirectory() {
        filesDirectory?.deleteRecursively()
    }
}
