package com.instabug.library.featuresflags.caching

import com.instabug.library.featuresflags.model.IBGFeatureFlag

/**
 * The store of the app's feature flags.
 */
internal interface FeaturesFlagDBManager {
    fun insert(vararg ibgFeatureFlags: IBGFeatureFlag)

    fun deleteByKeys(featureFlagKeys: List<String>)

    /**
     * At most the store limit times [percentage] flags, oldest first.
     */
    fun fetchFlags(percentage: Float): List<IBGFeatureFlag>

    fun deleteAll()

    /**
     * Keeps the newest [limit] flags and returns how many were deleted.
     */
    fun trimToLimit(limit: Int): Int
}
