/*
 * Holds the request side of a network log: method, headers and body text, filled in through the
 * nested Builder. newBuilder copies the fields into a new holder, so the original is untouched.
 */
package com.instabug.library.networkinterception.model

open class NetworkLogRequestModel {

    var method: String? = null
        internal set

    var headers: Map<String, String>? = null
        internal set

    var body: String? = null
        internal set

    protected constructor()

    protected constructor(origin: NetworkLogRequestModel) {
        method = origin.method
        // The headers map is shared with origin, not copied.
        headers = origin.headers
        body = origin.body
    }

    open fun newBuilder(): Builder = Builder(NetworkLogRequestModel(this))

    open class Builder(private val holder: NetworkLogRequestModel) {

        constructor() : this(NetworkLogRequestModel())

        var method: String?
            get() = holder.method
            set(value) {
                holder.method = value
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

        // Hands out the holder itself, so setters used after build change the built model too.
        open fun build(): NetworkLogRequestModel = holder
    }
}
