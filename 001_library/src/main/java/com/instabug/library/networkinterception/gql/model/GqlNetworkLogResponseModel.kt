/*
 * Adds a server-error flag to the base response log model, settable only through its Builder. A
 * Builder wraps one of three instances: a blank one, a copy of any base model, or the copy made by
 * newBuilder. build hands back that wrapped instance.
 */
package com.instabug.library.networkinterception.gql.model

import com.instabug.library.networkinterception.model.NetworkLogResponseModel

internal class GqlNetworkLogResponseModel : NetworkLogResponseModel {

    private constructor() : super()

    private constructor(origin: NetworkLogResponseModel) : super(origin) {
        if (origin is GqlNetworkLogResponseModel) {
            isServerError = origin.isServerError
        }
    }

    /**
     * Property initializers run before a secondary constructor's body, so this false default is
     * applied first and the copy from a GraphQL origin then overrides it.
     */
    var isServerError: Boolean = false
        private set

    override fun newBuilder(): Builder = Builder(GqlNetworkLogResponseModel(this))

    internal class Builder(
        private val holder: GqlNetworkLogResponseModel
    ) : NetworkLogResponseModel.Builder(holder) {

        constructor() : this(GqlNetworkLogResponseModel())

        constructor(baseModel: NetworkLogResponseModel) : this(GqlNetworkLogResponseModel(baseModel))

        override fun build(): GqlNetworkLogResponseModel = holder

        fun setIsServerError(isServerError: Boolean): Builder = apply {
            holder.isServerError = isServerError
        }

        fun isServerError(): Boolean = holder.isServerError
    }
}
