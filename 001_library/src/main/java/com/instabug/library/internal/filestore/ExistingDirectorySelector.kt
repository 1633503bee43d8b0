package com.instabug.library.internal.filestore

import com.instabug.library.util.extenstions.takeIfExists

/**
 * Wrapper around a [DirectorySelector] returned directory making sure it exists
 */
internal class ExistingDirectorySelector(
    private val directorySelector: DirectorySelector<Directory, Directory>
) : DirectorySelector<Directory, Directory> {

    /**
     * A selected directory that is absent on disk is returned as null, the same as no selection.
     */
    override fun invoke(input: Directory): Directory? =
        directorySelector.invoke(input)
            ?.takeIfExists()
}
