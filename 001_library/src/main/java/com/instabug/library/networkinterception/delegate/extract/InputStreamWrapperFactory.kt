package com.instabug.library.networkinterception.delegate.extract

import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import com.instabug.library.networkinterception.delegate.Utf8CodePointEvaluator
import java.io.InputStream

/**
 * Each stream gets its own LimitedBodyStream limited to plainTextSampleSize. All streams from this
 * factory share the given utf8CodePointEvaluator, which keeps decoding state between bytes.
 */
internal class InputStreamWrapperFactory(
    private val configurations: IBGNetworkInterceptionConfigurationProvider,
    private val plainTextSampleSize: Int,
    private val utf8CodePointEvaluator: Utf8CodePointEvaluator
) : ParameterizedFactory<InputStreamWrapperParams, InputStream> {

    override fun create(type: InputStreamWrapperParams): InputStream {
        return CapturingInputStream(
            delegate = type.delegateStream,
            plaintTextOutputStream = LimitedBodyStream(
                sampleSizeBytes = plainTextSampleSize,
                maxAllowedSizeBytes = configurations.v2MaxAllowedBodySizeBytes,
                utf8CodePointEvaluator = utf8CodePointEvaluator
            ),
            onBodyReady = type.onBodyReady
        )
    }
}
