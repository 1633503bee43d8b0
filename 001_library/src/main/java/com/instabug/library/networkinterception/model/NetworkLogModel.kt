/*
 * Holds one intercepted call's fields, readable by anyone but settable only inside the module, and
 * edited through the nested Builder. newBuilder copies the model and gives the builder fresh
 * request and response builders made from copies, so edits never reach the model they started
 * from. build writes the request and response builders' results back into the builder's own model
 * and returns that same object.
 */
package com.instabug.library.networkinterception.model

/**
 * One intercepted network call: where it went, when, how long it took, its request and response,
 * and the W3C trace header info attached to it.
 */
open class NetworkLogModel {

    val clientId: Int

    var url: String
        internal set

    var startTimestampMs: Long = 0
        internal set

    var durationMus: Long = 0
        internal set

    var request: NetworkLogRequestModel? = null
        internal set

    var response: NetworkLogResponseModel? = null
        internal set

    var w3cExternalTraceIdInfo: NetworkLogW3CExternalTraceIdInfo? = null
        internal set

    protected constructor(clientId: Int, url: String) {
        this.clientId = clientId
        this.url = url
    }

    /**
     * Copies each field by reference: the request, response and trace info objects are shared with
     * origin, not cloned.
     */
    protected constructor(origin: NetworkLogModel) {
        clientId = origin.clientId
        url = origin.url
        startTimestampMs = origin.startTimestampMs
        durationMus = origin.durationMus
        request = origin.request
        response = origin.response
        w3cExternalTraceIdInfo = origin.w3cExternalTraceIdInfo
    }

    /**
     * The builder edits a copy, so the model this is called on stays as it was.
     */
    open fun newBuilder(): Builder = Builder(NetworkLogModel(this))

    open class Builder(private val model: NetworkLogModel) {

        constructor(clientId: Int, url: String) : this(NetworkLogModel(clientId, url))

        var url: String
            get() = model.url
            set(value) {
                model.url = value
            }

        val startTimestampMs: Long
            get() = model.startTimestampMs

        val durationMus: Long
            get() = model.durationMus

        // Starts as a builder over a copy of the model's request; build stores
        // requestBuilder?.build(), so setting this to null drops the request from the built model.
        var requestBuilder: NetworkLogRequestModel.Builder? = model.request?.newBuilder()

        var responseBuilder: NetworkLogResponseModel.Builder? = model.response?.newBuilder()

        var injectableHeaders: NetworkLogW3CExternalTraceIdInfo?
            get() = model.w3cExternalTraceIdInfo
            set(value) {
                model.w3cExternalTraceIdInfo = value
            }

        open fun setStartTimeStampMs(timeStamp: Long): Builder = apply {
            model.startTimestampMs = timeStamp
        }

        open fun setDurationMus(duration: Long): Builder = apply {
            model.durationMus = duration
        }

        // Returns the builder's own model instance, so a second build gives the same object, and
        // builder calls made after build still change it.
        open fun build(): NetworkLogModel = model.apply {
            request = requestBuilder?.build()
            response = responseBuilder?.build()
        }
    }
}
