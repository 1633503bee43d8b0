package com.instabug.library.internal.filestore

/**
 * Runs [operation] in the directory that [directorySelector] picks; nothing runs, and null comes
 * back, when it picks none.
 */
internal class DirectoryScopedOperation<In : Directory, Scoped : Directory, Out>(
    private val directorySelector: DirectorySelector<In, Scoped>,
    private val operation: FileOperation<Scoped, Out>
) : FileOperation<In, Out> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(input: In): Out = directorySelector(input)?.let(operation::invoke) as Out
}

/**
 * Runs [operation] on the span that [spanSelector] picks, or returns null when it picks none.
 */
internal class SpanOperation<In : SpanDirectory, Span : Directory, Out>(
    private val spanSelector: SpanSelector<In, Span>,
    private val operation: FileOperation<Span, Out>
) : FileOperation<In, Out?> {
    override fun invoke(input: In): Out? = spanSelector(input)?.let(operation::invoke)
}

/**
 * Runs [operation] on every span that [spanSelector] picks.
 */
internal class MultiSpanOperation<In : SpanDirectory, Span : Directory, Out>(
    private val spanSelector: MultiSpanSelector<In, Span>,
    private val operation: FileOperation<Span, Out>
) : FileOperation<In, List<Out>> {
    override fun invoke(input: In): List<Out> = spanSelector(input).filterNotNull().map(operation::invoke)
}
