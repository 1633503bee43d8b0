package com.instabug.library.sessionV3.providers

/**
 * Denotes that the class includes a [FeatureSessionDataController]
 */
internal interface FeatureSessionDataControllerHost {

    /**
     * Gives the session layer a feature's data controller through the feature's host.
     */
    val sessionDataController: FeatureSessionDataController
}
