package com.instabug.library.okhttplogger;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.instabug.library.okhttplogger";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "defaultUi";
}
