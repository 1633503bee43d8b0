package com.instabug.library.tokenmapping

import com.instabug.library.featuresflags.configs.FeatureFlagsConfigsHandler

/**
 * Applies the token-mapping switch of the features response.
 */
interface TokenMappingConfigsHandler : FeatureFlagsConfigsHandler
