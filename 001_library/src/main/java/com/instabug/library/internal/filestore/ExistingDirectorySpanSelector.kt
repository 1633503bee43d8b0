/*
 * Returns the current span directory only if it exists on disk, otherwise null.
 */
package com.instabug.library.internal.filestore

internal class ExistingDirectorySpanSelector :
    SpanSelector<SpanDirectory, Directory> {

    override fun invoke(input: SpanDirectory): Directory? =
        input
            .currentDirectory()
            ?.takeIf { it.exists() }
}
