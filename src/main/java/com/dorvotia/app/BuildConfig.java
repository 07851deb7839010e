package com.dorvotia.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.dorvotia.app";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.1.3";
}
