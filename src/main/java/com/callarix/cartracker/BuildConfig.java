package com.callarix.cartracker;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.callarix.cartracker";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final boolean MAPS_KEY_AVAILABLE = true;
    public static final int VERSION_CODE = 29893572;
    public static final String VERSION_NAME = "2026.11.02.29893572";
}
