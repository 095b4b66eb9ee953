package com.dalrolor.common.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide logger over android.util.Log. After init(true, dir) every line is also handed to
 * LogManager, which appends it to a file in that directory once started.
 */
public class Logger {
    private static final String DEFAULT_TAG = "dalrolor";

    private static boolean writeToFile;
    private static String logDir;

    /**
     * @param writeToFile whether lines are also kept in a file
     * @param dir         directory of that file
     */
    public static void init(boolean writeToFile, String dir) {
        Logger.writeToFile = writeToFile;
        Logger.logDir = dir;
    }

    static String getLogDir() {
        return logDir;
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
        record("D", tag, msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        record("I", tag, msg);
    }

    public static void log(String tag, String msg) {
        info(tag, msg);
    }

    public static void log(String msg) {
        info(DEFAULT_TAG, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        record("W", tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        record("E", tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
        record("V", tag, msg);
    }

    private static void record(String level, String tag, String msg) {
        if (!writeToFile || logDir == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
        LogManager.getInstance().append(time + " " + level + "/" + tag + ": " + msg);
    }
}
