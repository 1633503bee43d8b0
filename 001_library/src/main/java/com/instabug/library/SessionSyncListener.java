package com.instabug.library;

import androidx.annotation.NonNull;

/**
 * Lets the app decide whether a finished session's replay is sent; a session it refuses is deleted.
 */
public interface SessionSyncListener {
    boolean onSessionReadyToSync(@NonNull String sessionId);
}
