package com.obvovel.chinawall2;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.obvovel.ChinaWall2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fat";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.0.0 (135)";
}
