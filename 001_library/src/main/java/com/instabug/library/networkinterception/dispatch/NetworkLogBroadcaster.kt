/*
 * Fans each request-start and log-created event out to every registered receiver, holding the
 * set's lock while iterating so registration from other threads waits until dispatch ends.
 */
package com.instabug.library.networkinterception.dispatch

import com.instabug.library.networkinterception.model.NetworkLogModel

import java.util.Collections
import java.util.HashSet

/**
 * This class is responsible for broadcasting network log events to all registered [NetworkLogReceiver] instances.
 * A failing receiver doesn't stop the others from being notified.
 */
internal class NetworkLogBroadcaster :
    NetworkLogDispatcher,
    NetworkLogReceiverRegistry {

    /**
     * A HashSet, so adding the same receiver twice keeps one entry and notification order is
     * unspecified.
     */
    private val receivers: MutableSet<NetworkLogReceiver> = Collections.synchronizedSet(HashSet<NetworkLogReceiver>())

    override fun addReceiver(receiver: NetworkLogReceiver) {
        receivers.add(receiver)
    }

    override fun removeReceiver(receiver: NetworkLogReceiver) {
        receivers.remove(receiver)
    }

    override fun onNetworkRequestStarted(reference: Any) {
        synchronized(receivers) {
            receivers.forEach {
                // An exception from one receiver is swallowed here so the loop goes on to the
                // rest.
                runCatching {
                    it.onNetworkRequestStarted(reference)
                }
            }
        }
    }

    override fun onNetworkLogCreated(
        reference: Any,
        model: NetworkLogModel
    ) {
        synchronized(receivers) {
            receivers.forEach {
                runCatching {
                    it.onNetworkLogCreated(reference, model)
                }
            }
        }
    }
}
