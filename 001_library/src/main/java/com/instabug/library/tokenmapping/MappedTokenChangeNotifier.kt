package com.instabug.library.tokenmapping

/**
 * Tells the subscribers of [MappedTokenChangedEventBus] that the mapped app token changed.
 */
object MappedTokenChangeNotifier {
    fun notifyChange() {
        MappedTokenChangedEventBus.post(true)
    }
}
