/*
 * Extends the base request log model with a GraphQL query that only its Builder can set.
 * newBuilder wraps a fresh instance built from this one. build returns that same held instance,
 * not a copy.
 */
package com.instabug.library.networkinterception.gql.model

import com.instabug.library.networkinterception.model.NetworkLogRequestModel

internal class GqlNetworkLogRequestModel : NetworkLogRequestModel {

    var query: String? = null
        private set

    private constructor() : super()

    private constructor(origin: NetworkLogRequestModel) : super(origin) {
        // The query is copied only when the origin is itself a GraphQL model; a plain base model
        // leaves it null.
        if (origin is GqlNetworkLogRequestModel) {
            query = origin.query
        }
    }

    override fun newBuilder(): Builder = Builder(GqlNetworkLogRequestModel(this))

    internal class Builder(
        private val holder: GqlNetworkLogRequestModel
    ) : NetworkLogRequestModel.Builder(holder) {

        constructor() : this(GqlNetworkLogRequestModel())

        constructor(baseModel: NetworkLogRequestModel) : this(GqlNetworkLogRequestModel(baseModel))

        // Returns the holder itself, so setter calls made after build still change the built
        // model.
        override fun build(): GqlNetworkLogRequestModel = holder

        fun setQuery(query: String?): Builder = apply {
            holder.query = query
        }

        fun getQuery(): String? = holder.query
    }
}
