package com.ellelin.mobile.plugin.mopub;

/**
 * Automatically generated file. DO NOT MODIFY
 */
@SuppressWarnings("ALL")
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.ellelin.mobile.plugin.mopub";
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.ellelin.mobile.plugin.mopub";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final boolean adcolonyToggle = true;
  public static final boolean unityadsToggle = true;
  public static final boolean vungleToggle = true;
  public static final boolean tapjoyToggle = true;
  public static final boolean fanToggle = true;
  public static final boolean forceGdprApplies = false;
  public static final boolean ironsourceToggle = false;
}
