/*
 * Converts dp to whole pixels with the context's display density and reads the display size in
 * pixels; the three other converters only delegate to dip2px.
 */
package com.dalrolor.common.tools;

import android.content.Context;

/**
 * dp to pixel conversion and screen size in pixels.
 */
public class DensityUtil {

    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to nearest: 3 dp at density 1.5 is
        // 4.5, which becomes 5.
        return (int) (dp * density + 0.5f);
    }

    public static int dip2pxOffset(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int dipToPx(Context context, int dp) {
        return dip2px(context, dp);
    }

    public static int toPixels(Context context, int dp) {
        return dip2px(context, dp);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
