package com.zalravio.pink;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.zalravio.pink";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final boolean DEV = false;
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "b2";
}
