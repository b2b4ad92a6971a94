package com.dorvetec.mobile.android.truMePod;

public final class BuildConfig {
  public static final boolean DEV_MODE = false;
  public static final String API_URL = "https://api.vendor.example/api/Trans/get";
  public static final String APPLICATION_ID = "com.dorvetec.mobile.android.truMePod";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 86;
  public static final String VERSION_NAME = "3.0.4";
}
