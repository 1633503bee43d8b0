package com.instabug.library.internal.filestore

/**
 * An implementation of the [SpanSelector] that selects the span directory retrieved directly from the input [SpanDirectory]
 */
internal class DirectSpanSelector : SpanSelector<SpanDirectory, Directory> {

    /**
     * No existence check, unlike ExistingDirectorySpanSelector; the directory may be absent on
     * disk.
     */
    override fun invoke(input: SpanDirectory): Directory? = input.currentDirectory()
}
