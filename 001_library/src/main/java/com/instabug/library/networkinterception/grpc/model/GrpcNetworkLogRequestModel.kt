package com.instabug.library.networkinterception.grpc.model

import com.instabug.library.networkinterception.model.NetworkLogRequestModel

/**
 * Adds a gRPC method name to the base request log model, written only through its Builder.
 * newBuilder copies this model and wraps the copy. The Builder's no-argument constructor starts
 * from an empty model, and build returns the wrapped instance itself.
 */
internal class GrpcNetworkLogRequestModel : NetworkLogRequestModel {

    var grpcMethod: String? = null
        private set

    private constructor() : super()

    private constructor(origin: NetworkLogRequestModel) : super(origin) {
        // Both method and grpcMethod are taken from the origin only when it is a gRPC model.
        if (origin is GrpcNetworkLogRequestModel) {
            method = origin.method
            grpcMethod = origin.grpcMethod
        }
    }

    class Builder(
        private val holder: GrpcNetworkLogRequestModel
    ) : NetworkLogRequestModel.Builder(holder) {

        constructor() : this(GrpcNetworkLogRequestModel())

        fun setGRPCMethod(grpcMethod: String?): Builder = apply {
            holder.grpcMethod = grpcMethod
        }

        fun getGrpcMethod(): String? = holder.grpcMethod

        override fun build(): GrpcNetworkLogRequestModel = holder
    }

    override fun newBuilder(): Builder = Builder(GrpcNetworkLogRequestModel(this))
}
