package com.instabug.library

import com.instabug.library.sessionV3.di.SessionV3Module

object CoreHolder {
    private val core = Core()

    @JvmStatic
    fun getCore(): Core = core

    class Core internal constructor() {
        /**
         * The app left the screen: ended sessions still waiting for the backend are sent now.
         */
        fun onAppBackground() = SessionV3Module.syncJob.start()
    }
}
