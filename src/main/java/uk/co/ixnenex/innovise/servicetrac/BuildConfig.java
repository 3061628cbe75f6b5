package uk.co.ixnenex.innovise.servicetrac;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uk.co.ixnenex.innovise.servicetrac";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "23.3.678";
  public static final int VERSION_CODE = 678;
}
