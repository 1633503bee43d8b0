/*
 * Counterpart of InputStreamExtractor for outgoing bodies. It returns the factory's wrapper around
 * the destination stream and writes nothing itself.
 */
package com.instabug.library.networkinterception.delegate.extract

import com.instabug.library.factory.ParameterizedFactory
import java.io.OutputStream

internal class OutputStreamExtractor(
    private val streamWrapperFactory: ParameterizedFactory<OutputStreamWrapperParams, OutputStream>
) : BodyExtractor<OutputStream> {

    override fun extract(body: OutputStream, onBodyReady: (String?, Long?) -> Unit) =
        streamWrapperFactory.create(
            OutputStreamWrapperParams(
                delegateStream = body,
                onBodyReady = onBodyReady
            )
        )
}
