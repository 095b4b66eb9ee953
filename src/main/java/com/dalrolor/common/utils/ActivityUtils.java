package com.dalrolor.common.utils;

import android.app.Activity;

/**
 * Screen setup shared by activities; the same status bar style as StringUtils.setup.
 */
public class ActivityUtils {

    public static void setup(Activity activity) {
        StringUtils.setup(activity);
    }
}
