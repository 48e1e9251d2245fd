package com.ellelin.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    @Deprecated
    public static final String APPLICATION_ID = "com.ellelin.mobile";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = -1;
    public static final String VERSION_NAME = "";

    public static final String LIBRARY_PACKAGE_NAME = "com.ellelin.mobile";

    public static final boolean toastIoRead = false;
    public static final boolean toastIoWrite = false;
    public static final boolean toastLongOperation = false;
    public static final boolean toastGc = false;

    public static final boolean logging = false;

    public static final String crashReportEmail = "support@studio.example";

    /**
     * Base URL of the server that takes the error, warning and batch logs. Runs and tests point it
     * at a server of their own.
     */
    public static String serverLogUrl = "https://log.studio.example";

    public static final String projectName = "Atlantis";
}
