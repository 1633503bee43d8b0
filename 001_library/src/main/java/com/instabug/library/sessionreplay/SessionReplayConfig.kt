package com.instabug.library.sessionreplay

import com.instabug.library.util.extenstions.log

/**
 * Tells when session replay is switched on or off.
 */
internal class SessionReplayConfig : SessionReplayController {
    override fun onFeatureStateChanged(enabled: Boolean) {
        "== Session replay ${if (enabled) "enabled" else "disabled"}".log("IBG-SR")
    }
}
