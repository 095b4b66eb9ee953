package com.dalrolor.common.log;

/**
 * Short logging entry points some screens use; each passes straight on to Logger.
 */
public class LogUtil {

    public static void log(String tag, String msg) {
        Logger.log(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void d(String tag, String msg) {
        Logger.d(tag, msg);
    }
}
