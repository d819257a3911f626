package com.talrerex.hp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.talrerex.hp_szczecin";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "hp_szczecin";
    public static final int VERSION_CODE = 49;
    public static final String VERSION_NAME = "1.8.5";
}
