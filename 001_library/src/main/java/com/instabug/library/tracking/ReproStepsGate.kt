package com.instabug.library.tracking

import com.instabug.library.Feature
import com.instabug.library.Instabug
import com.instabug.library.InstabugFeaturesManager

/**
 * Screen steps are recorded only once the SDK is built and while the app keeps repro steps on.
 */
internal object ReproStepsGate {
    fun shouldAddStep(): Boolean = Instabug.isBuilt() &&
        InstabugFeaturesManager.getInstance().getFeatureState("REPRO_STEPS") == Feature.State.ENABLED
}
