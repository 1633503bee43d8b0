/*
 * Declares a LogsCollectable store provider whose factory wraps a ReplayStore, by default the
 * module's replay manager, in a StoreHolder.
 */
package com.instabug.library.sessionreplay

import com.instabug.library.logscollection.LogsCollectable
import com.instabug.library.sessionreplay.di.SessionReplayModule

internal interface SessionReplayStoreProvider<T> : LogsCollectable<T> {

    companion object StoreFactory {
        fun createStore(store: ReplayStore = SessionReplayModule.replayManager) =
            StoreHolder(store)
    }
}
