package com.dalrolor.common.constants;

/**
 * Process-wide flags that screens set and read at runtime.
 */
public class AppFlags {
    /** True while a new app version is being downloaded. */
    public static boolean cacheFlag;
    /** Set when the user leaves the app with a double back press. */
    public static boolean debugFlag;
    /** 1 when the user's members already include a self-registered one, 2 otherwise. */
    public static int logLevel;
}
