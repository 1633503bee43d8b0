/*
 * Extracts a GraphQL query from request headers by lowercasing their keys and applying
 * lcApolloGQLQuery. The result is null when the v2 GraphQL feature flag is off or key lowercasing
 * yields null.
 */
package com.instabug.library.networkinterception.gql

import com.instabug.library.map.Mapper
import com.instabug.library.networkinterception.config.IBGNetworkInterceptionConfigurationProvider
import com.instabug.library.networkinterception.util.lcApolloGQLQuery
import com.instabug.library.networkinterception.util.toLowerCaseKeys

internal class GqlQueryMapper(
    private val configurationProvider: IBGNetworkInterceptionConfigurationProvider
) : Mapper<Map<String, String>, String?> {

    override fun map(from: Map<String, String>): String? {
        return if (configurationProvider.v2GqlFeatureAvailable) {
            // Keys are lowercased first, so the lookup does not depend on how the caller cased the
            // header names.
            from.toLowerCaseKeys()
                ?.lcApolloGQLQuery()
        } else {
            null
        }
    }
}
