package com.instabug.library.internal.filestore

import java.io.File

/**
 * A implementation of [FileSelector] that selects the file with the most recent timestamp
 * (the most recently modified file)
 */
internal class MostRecentFileSelector<T : Directory> : FileSelector<T> {

    /**
     * Null for a missing listing or an empty directory; ties on lastModified keep the first file
     * listed.
     */
    override fun invoke(input: T): File? =
        input
            .listFiles()
            ?.takeIf { it.isNotEmpty() }
            ?.maxByOrNull { it.lastModified() }
}
