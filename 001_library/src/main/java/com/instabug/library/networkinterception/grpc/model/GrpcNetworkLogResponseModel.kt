package com.instabug.library.networkinterception.grpc.model

import com.instabug.library.networkinterception.model.NetworkLogResponseModel

/**
 * Extends the base response log model with a gRPC client error code, client error message and
 * server error message, each nullable and null by default. The fields are private-set, so they
 * change only through the nested Builder, which works on one held instance. build returns that
 * instance, so setters called after build still alter it. newBuilder passes a copy of this model
 * to a new Builder; the copy keeps the three error fields only when the origin is a gRPC model.
 */
internal class GrpcNetworkLogResponseModel : NetworkLogResponseModel {

    var clientErrorCode: Int? = null
        private set

    var clientErrorMessage: String? = null
        private set

    var serverErrorMessage: String? = null
        private set

    private constructor() : super()

    private constructor(origin: NetworkLogResponseModel) : super(origin) {
        // A base model origin leaves all three error fields null.
        if (origin is GrpcNetworkLogResponseModel) {
            clientErrorCode = origin.clientErrorCode
            clientErrorMessage = origin.clientErrorMessage
            serverErrorMessage = origin.serverErrorMessage
        }
    }

    class Builder(
        private val holder: GrpcNetworkLogResponseModel
    ) : NetworkLogResponseModel.Builder(holder) {

        constructor() : this(GrpcNetworkLogResponseModel())

        fun setClientErrorCode(clientErrorCode: Int?): Builder = apply {
            holder.clientErrorCode = clientErrorCode
        }

        fun getClientErrorCode(): Int? = holder.clientErrorCode

        fun setClientErrorMessage(clientErrorMessage: String?): Builder = apply {
            holder.clientErrorMessage = clientErrorMessage
        }

        fun getClientErrorMessage(): String? = holder.clientErrorMessage

        fun setServerErrorMessage(serverErrorMessage: String?): Builder = apply {
            holder.serverErrorMessage = serverErrorMessage
        }

        fun getServerErrorMessage(): String? = holder.serverErrorMessage

        override fun build(): GrpcNetworkLogResponseModel = holder
    }

    override fun newBuilder(): Builder = Builder(GrpcNetworkLogResponseModel(this))
}
