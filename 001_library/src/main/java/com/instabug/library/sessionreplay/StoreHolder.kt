package com.instabug.library.sessionreplay

import com.instabug.library.sessionreplay.model.SessionLog

/**
 * Hands each collected log to the replay store.
 */
internal class StoreHolder(private val store: ReplayStore) : SessionReplayStoreProvider<SessionLog> {
    override fun invoke(log: SessionLog) = store.store(log)
}
