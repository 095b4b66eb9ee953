package com.dalrolor.ui.view;

import android.content.Context;

/**
 * The app's centred toast under the name some screens use; ToastHelper does the work.
 */
public class CustomToast {

    public static void showText(Context context, String text, int duration) {
        ToastHelper.showText(context, text, duration);
    }

    public static void showTextRes(Context context, int res, int duration) {
        ToastHelper.showTextRes(context, res, duration);
    }
}
