package com.instabug.library.sessionV3.configurations

import com.instabug.library.internal.sharedpreferences.corePref

/**
 * Whether V3 sessions are recorded; on until a features response turns them off.
 */
class V3SessionConfigurations {
    var isV3SessionEnabled: Boolean by corePref("v3_session_enabled", true)
}
