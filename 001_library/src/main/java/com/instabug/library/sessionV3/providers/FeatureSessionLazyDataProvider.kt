/*
 * Reports, for each session ID, whether a feature's data is ready.
 */
package com.instabug.library.sessionV3.providers

internal interface FeatureSessionLazyDataProvider {
    fun isDataReady(sessionIds: List<String>): Map<String, Boolean>
}
