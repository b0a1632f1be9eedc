package com.galravo.backup;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "il.co.orange.mybox";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "prodFlavor";
    public static final int VERSION_CODE = 6586;
    public static final String VERSION_NAME = "8.6.586";
    public static final boolean IS_FCM_ENABLED = true;
}
