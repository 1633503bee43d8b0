package com.instabug.library.sessionreplay.configurations

import com.instabug.library.featuresflags.configs.FeatureFlagsConfigsHandler

/**
 * Takes session replay's settings from the features response.
 */
internal interface ConfigurationsProvider : FeatureFlagsConfigsHandler
