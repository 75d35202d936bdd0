package com.altero.pugpigbolt.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dennis.theweek";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1705936099;
  public static final String VERSION_NAME = "4.0.0";
}
