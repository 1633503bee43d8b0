package com.instabug.library.networkinterception.util

/**
 * The lc helpers below read maps whose keys were lowercased by [toLowerCaseKeys].
 */
internal fun Map<String, String>.toLowerCaseKeys(): Map<String, String> =
    mapKeys { it.key.lowercase() }

private fun Map<String, String>.lcContentType(): String =
    this["content-type"]?.lowercase().orEmpty()

internal fun Map<String, String>.lcIsProtobuf(): Boolean = "protobuf" in lcContentType()

internal fun Map<String, String>.lcIsOctetStream(): Boolean =
    "application/octet-stream" in lcContentType()

internal fun Map<String, String>.lcIsMultiPart(): Boolean =
    lcContentType().startsWith("multipart/")

internal fun Map<String, String>.lcIsFileDownload(): Boolean =
    this["content-disposition"]?.lowercase()?.contains("attachment") == true

internal fun Map<String, String>.lcIsContentEncoded(): Boolean =
    this["content-encoding"]?.lowercase()?.let { it.isNotBlank() && it != "identity" } == true

/**
 * The GraphQL operation name that the Apollo client sends in its own header.
 */
internal fun Map<String, String>.lcApolloGQLQuery(): String? = this["x-apollo-operation-name"]
