package com.instabug.library;

import androidx.annotation.Nullable;

/**
 * Receives the link to the running session's replay, or null when there is none.
 */
public interface OnSessionReplayLinkReady {
    void onSessionReplayLinkReady(@Nullable String link);
}
