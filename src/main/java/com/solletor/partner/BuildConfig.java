package com.solletor.partner;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.solletor.partner";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 85;
  public static final String VERSION_NAME = "4.16.0";
  public static final boolean DEV = false;
  public static final String API_URL = "https://api.partnerapp.example";
  public static final String JAVA_API_URL = "https://api2.partnerapp.example";
  public static final String ENV = "production";
  public static final String SENDBIRD_APP_ID = "YOUR_SENDBIRD_APP_ID";
  public static final String ONE_SIGNAL_KEY = "YOUR_ONE_SIGNAL_KEY";
}
