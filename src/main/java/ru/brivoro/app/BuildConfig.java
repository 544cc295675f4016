package ru.brivoro.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.brivoro.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 157;
    public static final String VERSION_NAME = "10.57";

}
