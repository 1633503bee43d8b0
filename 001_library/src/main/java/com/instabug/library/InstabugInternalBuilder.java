/*
 * Builds an Instabug instance from the given context, using a fixed token string and the
 * floating-button invocation event.
 */
package com.instabug.library;

import android.content.Context;

import com.instabug.library.invocation.InstabugInvocationEvent;

public class InstabugInternalBuilder {

    public static Instabug buildInstabug(Context context) {
        return new Instabug.Builder(context, "YOUR_APP_TOKEN", InstabugInvocationEvent.FLOATING_BUTTON)
                .build();
    }

}
