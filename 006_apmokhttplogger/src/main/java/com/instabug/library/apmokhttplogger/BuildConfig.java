package com.instabug.library.apmokhttplogger;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.instabug.library.apmokhttplogger";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "defaultUi";
}
