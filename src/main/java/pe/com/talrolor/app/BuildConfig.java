package pe.com.talrolor.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "pe.com.talrolor.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 223;
  public static final String VERSION_NAME = "5.00";
}
