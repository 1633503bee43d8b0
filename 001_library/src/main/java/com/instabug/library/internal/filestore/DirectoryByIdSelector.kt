package com.instabug.library.internal.filestore

/**
 * Selects the span directory named [spanId] among the ones that are not current.
 */
internal class DirectoryByIdSelector<SpanDir : Directory>(private val spanId: String) :
    SpanSelector<SpanDirectory, SpanDir> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(input: SpanDirectory): SpanDir? =
        input.spanDirectories().firstOrNull { it.name == spanId } as SpanDir?
}
