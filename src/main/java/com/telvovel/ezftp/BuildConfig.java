package com.telvovel.ezftp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telvovel.ezftp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "play";
  public static final boolean ALL_FILES_OPTION = true;
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.2.4";
}
