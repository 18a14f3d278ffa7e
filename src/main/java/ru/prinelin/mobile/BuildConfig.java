package ru.prinelin.mobile;

/**
 * Compile-time build metadata.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.prinelin.app";
    public static final String VERSION_NAME = "1.2.7";
    public static final int VERSION_CODE = 15;
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final boolean NATIVE_SHELL = true;
    public static final boolean METRICS_ENABLED = false;
}
