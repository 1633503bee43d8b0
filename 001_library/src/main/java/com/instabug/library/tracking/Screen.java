package com.instabug.library.tracking;

/**
 * A screen the user can be on (an activity, a fragment or a composable) and its state.
 */
public interface Screen {
    int getId();

    String getSimpleName();

    String getFullName();

    boolean isActive();

    boolean isVisible();

    long getActivationTime();

    long getUserDefinitionTime();

    void activate();

    void deactivate();

    void defineByUser();
}
