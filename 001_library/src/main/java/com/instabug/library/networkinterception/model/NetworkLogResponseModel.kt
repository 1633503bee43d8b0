/*
 * Holds the response side of a network log, or the client-side failure that ended the call, and is
 * edited through the nested Builder. newBuilder copies the fields into a new holder, and build
 * returns that holder.
 */
package com.instabug.library.networkinterception.model

open class NetworkLogResponseModel {

    /**
     * Stays 0 when no status was set, for example when the call ended with a clientSideThrowable.
     */
    var statusCode: Int = 0
        internal set

    var headers: Map<String, String>? = null
        internal set

    var body: String? = null
        internal set

    /**
     * The failure on the client's side (no connection, timeout, ...) that ended the call, if any.
     */
    var clientSideThrowable: Throwable? = null
        internal set

    protected constructor()

    protected constructor(origin: NetworkLogResponseModel) {
        statusCode = origin.statusCode
        // The headers map and the throwable are shared with origin, not copied.
        headers = origin.headers
        body = origin.body
        clientSideThrowable = origin.clientSideThrowable
    }

    open fun newBuilder(): Builder = Builder(NetworkLogResponseModel(this))

    open class Builder(private val holder: NetworkLogResponseModel) {

        constructor() : this(NetworkLogResponseModel())

        var statusCode: Int
            get() = holder.statusCode
            set(value) {
                holder.statusCode = value
            }

        var headers: Map<String, String>?
            get() = holder.headers
            set(value) {
                holder.headers = value
            }

        var body: String?
            get() = holder.body
            set(value) {
                holder.body = value
            }

        var clientSideThrowable: Throwable?
            get() = holder.clientSideThrowable
            set(value) {
                holder.clientSideThrowable = value
            }

        // Returns the holder itself, so setters used after build keep changing the built model.
        open fun build(): NetworkLogResponseModel = holder
    }
}
