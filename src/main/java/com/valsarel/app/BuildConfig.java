package com.valsarel.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valsarel.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.41";
  public static final int VERSION_CODE = 81;
  public static final String DEFAULT_API = "https://api.service.example/api/";
  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
}
