package com.instabug.library.featuresflags.model

/**
 * A feature flag of the app: a key and an optional value (a variant).
 */
data class IBGFeatureFlag(val key: String, val value: String?)
