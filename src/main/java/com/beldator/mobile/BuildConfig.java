package com.beldator.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.beldator.mobile";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "universal";

  public static final int VERSION_CODE = 2013000;

  public static final String VERSION_NAME = "2.13.0";
}
