package com.dortarix.keyboardtoggle;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dortarix.keyboardtoggle";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "generic";
  public static final int VERSION_CODE = 1000399;
  public static final String VERSION_NAME = "1.0.3";
}
