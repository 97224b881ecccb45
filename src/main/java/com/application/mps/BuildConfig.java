package com.application.mps;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.application.mps.nuebe";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "nuebe";
    public static final int VERSION_CODE = 58;
    public static final String VERSION_NAME = "1.58";
    public static final String API_SERVER_1 = "https://server-one.example";
    public static final String API_SERVER_2 = "https://server-two.example";
    public static final String BRAND_NAME = "NUEBE";
}
