package com.evlerel.system.evlerel;

/**
 * Automatic build information.
 */

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.evlerel.system.evlerel";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.2.140";
    public static final int VERSION_CODE = 22140;
}
