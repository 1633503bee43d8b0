package com.instabug.library.invocation;

/**
 * How the SDK is invoked by the user.
 */
public enum InstabugInvocationEvent {
    FLOATING_BUTTON
}
