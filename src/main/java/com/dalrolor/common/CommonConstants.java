package com.dalrolor.common;

import com.dalrolor.common.constants.ApiUrls;

/**
 * App-wide settings and the runtime state of the gesture lock.
 */
public class CommonConstants {
    /** Root address of the app's server. */
    public static final String baseUrl = ApiUrls.baseUrl;

    /** App keys registered with the QQ and WeChat open platforms for social login. */
    public static final String qqAppId = "qq_app_id";
    public static final String qqAppKey = "qq_app_key";
    public static final String wechatAppId = "wechat_app_id";
    public static final String wechatAppSecret = "wechat_app_secret";

    /** The app limit read from local storage by AppTypeHelper (true when it is not 0). */
    public static boolean firstRun;

    /** When the app last went behind another app, in ms; 0 when it has not. */
    public static long lastSyncTime;

    /** True while the gesture lock must be shown before the user goes on. */
    public static boolean offline;

    /** Set when the logged-in user has a gesture lock. */
    public static boolean pushEnabled;
}
