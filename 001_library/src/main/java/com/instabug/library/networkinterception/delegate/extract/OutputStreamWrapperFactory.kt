package com.instabug.library.networkinterception.delegate.extract

import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import com.instabug.library.networkinterception.delegate.Utf8CodePointEvaluator
import java.io.OutputStream

/**
 * Each stream gets its own LimitedBodyStream limited to plainTextSampleSize. All streams from this
 * factory share the given utf8CodePointEvaluator, which keeps decoding state between bytes.
 */
internal class OutputStreamWrapperFactory(
    private val configurations: IBGNetworkInterceptionConfigurationProvider,
    private val plainTextSampleSize: Int,
    private val utf8CodePointEvaluator: Utf8CodePointEvaluator
) : ParameterizedFactory<OutputStreamWrapperParams, OutputStream> {

    override fun create(type: OutputStreamWrapperParams): OutputStream {
        return CapturingOutputStream(
            delegate = type.delegateStream,
            plainTextOutputStream = LimitedBodyStream(
                sampleSizeBytes = plainTextSampleSize,
                maxAllowedSizeBytes = configurations.v2MaxAllowedBodySizeBytes,
                utf8CodePointEvaluator = utf8CodePointEvaluator
            ),
            onBodyReady = type.onBodyReady
        )
    }
}
