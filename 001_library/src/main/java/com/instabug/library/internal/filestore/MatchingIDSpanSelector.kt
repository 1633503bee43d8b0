/*
 * Picks the span directory whose name equals spanId: the current directory when its name matches,
 * otherwise whatever DirectoryByIdSelector returns for that id.
 */
package com.instabug.library.internal.filestore

import androidx.annotation.VisibleForTesting

internal class MatchingIDSpanSelector<In : SpanDirectory, SpanDir : Directory>(
    @get:VisibleForTesting val spanId: String
) : SpanSelector<In, SpanDir> {

    override fun invoke(input: In): SpanDir? =
        input
            .currentDirectory()
            ?.takeIf { directory -> directory.name == spanId }
            ?.let { directory ->
                @Suppress("UNCHECKED_CAST")
                directory as SpanDir
            }?: DirectoryByIdSelector<SpanDir>(spanId).invoke(input)

}
