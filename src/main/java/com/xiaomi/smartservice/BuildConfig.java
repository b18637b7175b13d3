package com.xiaomi.smartservice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.xiaomi.smartservice";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 10026;
  public static final String VERSION_NAME = "1.0.26.200";
  // Field from the product flavor: pro
  public static final Integer jsBundleVersionCode = 100260000;
}
