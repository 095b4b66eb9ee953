// Stand-in for the Umeng analytics SDK's agent (com.umeng.a.c_2); nothing is recorded or sent.
package com.umeng.a;

import android.content.Context;

/**
 * Analytics agent: page start/end, activity resume/pause and settings; the stand-in records nothing.
 */
public class c_2 {

    /** A page became visible. */
    public static void a(String page) {
    }

    /** A page was left. */
    public static void b(String page) {
    }

    /** An activity paused. */
    public static void a(Context context) {
    }

    /** An activity resumed. */
    public static void b(Context context) {
    }

    public static void d(Context context) {
    }

    public static void d(boolean on) {
    }

    public static void e(boolean on) {
    }
}
