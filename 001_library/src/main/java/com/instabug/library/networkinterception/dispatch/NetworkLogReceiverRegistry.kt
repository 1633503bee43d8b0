/*
 * Registration contract for receivers; the += and -= operators default to forwarding to
 * addReceiver and removeReceiver, so implementers supply only those two.
 */
package com.instabug.library.networkinterception.dispatch

internal interface NetworkLogReceiverRegistry {

    operator fun plusAssign(receiver: NetworkLogReceiver) {
        addReceiver(receiver)
    }

    operator fun minusAssign(receiver: NetworkLogReceiver) {
        removeReceiver(receiver)
    }

    fun addReceiver(receiver: NetworkLogReceiver)

    fun removeReceiver(receiver: NetworkLogReceiver)

}
