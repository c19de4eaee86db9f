package com.privaria.golfer;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.privaria.golfer";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 106007;
    public static final String VERSION_NAME = "1.06.07";
}
