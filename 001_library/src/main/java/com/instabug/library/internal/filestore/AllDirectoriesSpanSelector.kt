/*
 * Lists the input's span directories in a mutable copy, with the current directory appended last
 * when non-null.
 */
package com.instabug.library.internal.filestore

internal class AllDirectoriesSpanSelector : MultiSpanSelector<SpanDirectory, Directory> {

    override fun invoke(input: SpanDirectory): List<Directory?> =
        input
            .spanDirectories()
            .toMutableList()
            .apply { input.currentDirectory()?.let { directory -> add(directory) } }
}
