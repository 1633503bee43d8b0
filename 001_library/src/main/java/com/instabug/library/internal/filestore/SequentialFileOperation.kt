package com.instabug.library.internal.filestore

/**
 * A wrapper class that allows executing two file operations on the same base directory
 *
 * @param Out the output of the operation
 */
internal class SequentialFileOperation<In : Directory, Out>(
    private val oldOperation: FileOperation<In, *>,
    private val newOperation: FileOperation<In, Out>
) : FileOperation<In, Out> {

    override fun invoke(input: In): Out {
        // Runs first, and its result is discarded; only the newer operation's output is returned.
        oldOperation(input)
        return newOperation(input)
    }
}
