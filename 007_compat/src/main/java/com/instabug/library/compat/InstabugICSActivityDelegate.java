package com.instabug.library.compat;

import android.app.Activity;

import com.instabug.library.InstabugActivityDelegate;

/**
 * Activity delegate variant for ICS devices; adds nothing to the base delegate.
 */
class InstabugICSActivityDelegate extends InstabugActivityDelegate {


    /**
     * Passes the activity straight to the base delegate; this subclass adds no state or behavior.
     */
    public InstabugICSActivityDelegate(Activity mActivity) {
        super(mActivity);
    }
}
