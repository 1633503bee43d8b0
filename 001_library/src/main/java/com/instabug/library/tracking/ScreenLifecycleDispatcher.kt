package com.instabug.library.tracking

import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.util.extenstions.logVerbose

/**
 * Tells the repro steps that a screen came to the front: its steps go under that screen from now on.
 */
internal object ScreenLifecycleDispatcher {

    /**
     * [origin] tells who resumed the screen: 4 a fragment, 8 a composable inside it. A composable has
     * already activated its parent before itself, so an active screen keeps its activation time.
     */
    fun onActivityResumed(origin: Int, screen: ActivityScreen) {
        if (!screen.isActive) screen.activate()
        "${screen.simpleName} resumed (origin $origin)".logVerbose()
        if (ReproStepsGate.shouldAddStep()) {
            CoreServiceLocator.getReproStepsProxy().addVisualUserStep(screen.simpleName, null)
        }
    }
}
