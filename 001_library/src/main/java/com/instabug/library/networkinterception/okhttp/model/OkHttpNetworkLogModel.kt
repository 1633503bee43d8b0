/*
 * Extends the shared network log model with an optional list of OkHttp events, edited through a
 * nested Builder that wraps one model instance and writes into it directly. newBuilder hands the
 * builder a copy of the current model, and that copy reuses the origin's events list object. The
 * builder keeps the earliest start time and the longest duration it is given. build attaches the
 * built request and response to the wrapped model and returns that same model.
 */
package com.instabug.library.networkinterception.okhttp.model

import com.instabug.library.networkinterception.model.NetworkLogModel

internal class OkHttpNetworkLogModel : NetworkLogModel {

    var events: List<OkHttpEvent>? = null
        private set

    private constructor(clientId: Int, url: String) : super(clientId, url)

    /**
     * Only an OkHttp origin carries events; copying a plain NetworkLogModel leaves events null.
     */
    private constructor(origin: NetworkLogModel) : super(origin) {
        if (origin is OkHttpNetworkLogModel) {
            events = origin.events
        }
    }

    override fun newBuilder(): Builder =
        Builder(OkHttpNetworkLogModel(this))

    internal class Builder : NetworkLogModel.Builder {

        private var model: OkHttpNetworkLogModel

        constructor(model: OkHttpNetworkLogModel) : super(model) {
            this.model = model
        }

        constructor(clientId: Int, url: String) : this(OkHttpNetworkLogModel(clientId, url))

        constructor(networkLogModel: NetworkLogModel) : this(OkHttpNetworkLogModel(networkLogModel))

        fun setOkHttpEvents(events: List<OkHttpEvent>?): Builder {
            model.events = events
            return this
        }

        fun getOkHttpEvents(): List<OkHttpEvent>? = model.events

        // A stored value of zero or less counts as unset. For example, with 1000 stored, 900
        // replaces it and 1200 is ignored. The lock stops two concurrent callers from both passing
        // the check before either one sets the value.
        @Synchronized
        override fun setStartTimeStampMs(timeStamp: Long): Builder {
            // If we're trying to set a startTime after one has already been set, ignore it
            if (startTimestampMs <= 0 || timeStamp < startTimestampMs) {
                // Only keep the earliest start time
                super.setStartTimeStampMs(timeStamp)
            }
            return this
        }

        // Unlike the start setter, this check runs without a lock; for example, with 500 stored,
        // 300 is dropped and 800 replaces it.
        override fun setDurationMus(duration: Long): Builder {
            // Only keep the longest duration, never a previous shorter one.
            if (duration > durationMus) {
                super.setDurationMus(duration)
            }
            return this
        }

        // Every call returns the same wrapped instance, so later builder calls keep changing a
        // model that has already been built.
        override fun build(): OkHttpNetworkLogModel {
            model.let {
                it.request = requestBuilder?.build()
                it.response = responseBuilder?.build()
                return it
            }
        }
    }
}
