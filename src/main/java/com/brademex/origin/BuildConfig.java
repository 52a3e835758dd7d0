package com.brademex.origin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brademex.origin";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2220492;
  public static final String VERSION_NAME = "2.22.4";
}
