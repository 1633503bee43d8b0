/*
 * Bundles the body stream to wrap with the callback for captured text.
 */
package com.instabug.library.networkinterception.delegate.extract

import java.io.InputStream

internal class InputStreamWrapperParams(
    val delegateStream: InputStream,
    val onBodyReady: (String?, Long?) -> Unit
)
