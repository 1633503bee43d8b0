/*
 * Provides an Instabug activity delegate for ActionBarSherlock activities, adding no behaviour of
 * its own beyond the inherited delegate.
 */
package com.instabug.library.abs;

import android.app.Activity;

import com.actionbarsherlock.ActionBarSherlock;
import com.instabug.library.InstabugActivityDelegate;

/**
 * Instabug Delegate for ActionBarSherlock implementation.
 */
/*package*/
class InstabugSherlockActivityDelegate extends InstabugActivityDelegate {

    public InstabugSherlockActivityDelegate(Activity activity,
            ActionBarSherlock sherlock) {
        // The base delegate is built from the activity alone.
        super(activity);
    }
}
