package com.instabug.library.networkinterception.dispatch

import com.instabug.library.networkinterception.model.NetworkLogModel

/**
 * Dispatcher of network log lifecycle events.
 */
internal interface NetworkLogDispatcher {

    /**
     * Notifies that a network request has started.
     *
     * @param reference the reference of the ongoing request.
     */
    fun onNetworkRequestStarted(reference: Any)

    /**
     * Notifies that a network log has been created.
     *
     * @param reference the reference of the ongoing request.
     * @param model the created network log model
     */
    fun onNetworkLogCreated(
        reference: Any,
        model: NetworkLogModel
    )
}
