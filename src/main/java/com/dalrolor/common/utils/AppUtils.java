package com.dalrolor.common.utils;

import android.app.Activity;
import android.widget.ImageView;

import com.dalrolor.common.helper.ActivityManager2;

/**
 * A few of StringUtils' helpers under the names some screens use, plus registering a screen on
 * the activity stack.
 */
public class AppUtils {

    public static void addActivity(Activity activity) {
        ActivityManager2.addActivity(activity);
    }

    public static boolean isEmpty(CharSequence text) {
        return StringUtils.isEmpty(text);
    }

    public static void loadImage(String uri, ImageView view) {
        StringUtils.loadImage(uri, view);
    }

    public static void setStatusBarStyle(Activity activity) {
        StringUtils.setTranslucentStatus(activity);
    }
}
