package com.galtelio.jonasapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.droid.mobile.examplevenue";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ExampleVenue";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "24.10.1";
}
