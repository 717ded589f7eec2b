package edu.asu.mobile.android.test;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "edu.asu.mobile.android.test";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4000419;
  public static final String VERSION_NAME = "8.4.0";
}
