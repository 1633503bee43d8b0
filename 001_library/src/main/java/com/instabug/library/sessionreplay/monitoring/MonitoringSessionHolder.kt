/*
 * Exposes a FeatureSessionDataController through the FeatureSessionDataControllerHost interface.
 */
package com.instabug.library.sessionreplay.monitoring

import com.instabug.library.sessionV3.providers.FeatureSessionDataController
import com.instabug.library.sessionV3.providers.FeatureSessionDataControllerHost

internal class MonitoringSessionHolder(
    override val sessionDataController: FeatureSessionDataController
) : FeatureSessionDataControllerHost
