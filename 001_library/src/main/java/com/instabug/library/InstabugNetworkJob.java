package com.instabug.library;

/**
 * A piece of the SDK's work with the backend, set going by {@link #start()}.
 */
public abstract class InstabugNetworkJob {

    public abstract void start();
}
