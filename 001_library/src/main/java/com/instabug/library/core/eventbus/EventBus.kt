/*
 * Keeps consumers in a copy-on-write list, so each post walks a snapshot and a consumer may
 * dispose during delivery.
 */
package com.instabug.library.core.eventbus

import io.reactivex.disposables.Disposable
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Delivers each posted event to every current subscriber, on the posting thread.
 */
open class EventBus<T> {
    private val consumers = CopyOnWriteArrayList<(T) -> Unit>()

    fun subscribe(consumer: (T) -> Unit): Disposable {
        consumers += consumer
        return object : Disposable {
            override fun dispose() {
                // Removes only the first equal entry, so a lambda subscribed twice stays
                // subscribed once.
                consumers -= consumer
            }

            override fun isDisposed() = consumer !in consumers
        }
    }

    open fun post(event: T) = consumers.forEach { it(event) }
}
