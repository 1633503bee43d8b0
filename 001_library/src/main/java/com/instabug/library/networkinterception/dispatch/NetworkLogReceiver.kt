package com.instabug.library.networkinterception.dispatch

import com.instabug.library.networkinterception.model.NetworkLogModel

/**
 * Receiver for network log events dispatched by [NetworkLogDispatcher].
 */
internal interface NetworkLogReceiver {

    /**
     * Called when a network request has started.
     *
     * @param reference the reference of the ongoing request.
     */
    fun onNetworkRequestStarted(reference: Any)

    /**
     * Called when a network log has been created.
     *
     * @param reference the reference of the ongoing request.
     * @param model the created network log model
     */
    fun onNetworkLogCreated(
        reference: Any,
        model: NetworkLogModel
    )
}
