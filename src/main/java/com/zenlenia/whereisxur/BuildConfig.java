package com.zenlenia.whereisxur;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.zenlenia.whereisxur";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.531";
  public static final int VERSION_CODE = 2000531;
}
