package com.renvinia.openkidsmath;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renvinia.openkidsmath";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.19";
  public static final int VERSION_CODE = 119;
}
