package com.instabug.library.invocation;

/**
 * The SDK's invocation manager, as the parts that ask it to invoke see it.
 */
public interface InvocationManagerContract {
    /**
     * Reading it asks for an invocation (e.g. the user captured the screen); true when one starts.
     */
    boolean getInvocationRequested();
}
