package com.ixmera.taxi.pass;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixmera.taxi.pass.dys";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dys";
  public static final int VERSION_CODE = 116;
  public static final String VERSION_NAME = "1.16";
  public static final int PASS_ID = 1;
}
