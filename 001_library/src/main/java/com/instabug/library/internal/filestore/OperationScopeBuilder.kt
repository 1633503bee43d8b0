package com.instabug.library.internal.filestore

/**
 * a builder class to help plan the filestore operation that will be run
 *
 * @property operation the operation that the builder is planning
 */
internal class OperationScopeBuilder<OpIn : Directory, OpOut>(
    private val operation: FileOperation<OpIn, OpOut>
) {


    /**
     * scope an operation to a specific directory by selecting said directory.
     *
     * @param SIn the new [FileOperation] input type
     * @param directorySelector the [DirectorySelector] used to determine which directory should be used as input to the previous operation
     * @return a new [OperationScopeBuilder] with an input type SIn which will used to chain more operations
     */
    fun <SIn : Directory> inDirectory(directorySelector: DirectorySelector<SIn, OpIn>): OperationScopeBuilder<SIn, OpOut> =
        OperationScopeBuilder(
            DirectoryScopedOperation(
                directorySelector,
                operation
            )
        )

    /**
     * Continue the operation with a new [FileOperation] that uses chains with the current [operation]
     *
     * @param NOpOut the new [FileOperation] output type
     * @param newOperation the [FileOperation] to be used in the operation
     * @return a new [OperationScopeBuilder] with an input type OpIn which will be used to chain more operations
     */
    fun <NOpOut> continueWith(newOperation: FileOperation<OpIn, NOpOut>): OperationScopeBuilder<OpIn, NOpOut> =
        OperationScopeBuilder(
            SequentialFileOperation(
                this.operation,
                newOperation
            )
        )

    /**
     * create a span operation
     *
     * builds a [SpanOperation] which will be used to execute the previously configured operation on a single span
     *
     * @param spanSelector the [SpanSelector] used to select the span directory.
     * @return the [SpanOperation] that has been built.
     */
    fun <SpansDir : SpanDirectory> onSpan(spanSelector: SpanSelector<SpansDir, OpIn>) =
        SpanOperation(spanSelector, operation)

    /**
     * create a multi span operation
     *
     * builds a [MultiSpanOperation] which will be used to execute the previously configured operation on multiple spans
     *
     * @param spanSelector the [MultiSpanSelector] used to select the span directories.
     * @return the [MultiSpanOperation] that has been built.
     */
    fun <SpansDir : SpanDirectory> onMultiSpans(spanSelector: MultiSpanSelector<SpansDir, OpIn>) =
        MultiSpanOperation(spanSelector, operation)

    /**
     *  builds and returns the constructed [FileOperation]
     */
    fun build()=operation

    /**
     * build and execute the operation
     */
    fun buildAndExecute(input:OpIn?):OpOut? =
        input?.let { build().invoke(it) }
}
