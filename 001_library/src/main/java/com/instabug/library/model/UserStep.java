/*
 * A mutable record of one user step: a timestamp, a message, a type and an optional Args
 * describing what was acted on. The outer fields are set one by one through setters, so a step can
 * be read before all are filled; Args is fixed once built.
 */
package com.instabug.library.model;

import androidx.annotation.Nullable;

/**
 * One step the user took in the app, as tracked user steps keep it.
 */
public class UserStep {

    /**
     * Zero until setTimeStamp runs; the value is kept exactly as passed.
     */
    private long timeStamp;
    @Nullable
    private String message;
    @Nullable
    private String type;
    /**
     * Null until setArgs runs; getArgs returns this same object, not a copy.
     */
    @Nullable
    private Args args;

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    public void setMessage(@Nullable String message) {
        this.message = message;
    }

    @Nullable
    public String getType() {
        return type;
    }

    public void setType(@Nullable String type) {
        this.type = type;
    }

    @Nullable
    public Args getArgs() {
        return args;
    }

    /**
     * Replaces the whole target description; passing null clears it.
     */
    public void setArgs(@Nullable Args args) {
        this.args = args;
    }

    /**
     * What the step acted on: its gesture, the view's label and type, and the screen.
     */
    public static class Args {
        @Nullable
        private final String event;
        @Nullable
        private final String label;
        @Nullable
        private final String viewType;
        @Nullable
        private final String screenName;

        /**
         * Any part may be null; nothing is checked or trimmed.
         */
        public Args(@Nullable String event, @Nullable String label, @Nullable String viewType,
                    @Nullable String screenName) {
            this.event = event;
            this.label = label;
            this.viewType = viewType;
            this.screenName = screenName;
        }

        @Nullable
        public String getEvent() {
            return event;
        }

        @Nullable
        public String getLabel() {
            return label;
        }

        @Nullable
        public String getViewType() {
            return viewType;
        }

        @Nullable
        public String getScreenName() {
            return screenName;
        }
    }
}
