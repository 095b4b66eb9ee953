/*
 * Keeps a flag stored as the int "app_limit" in the app's default shared preferences and copies it
 * into CommonConstants.firstRun. checkAppType is the entry point: it asks isAppLimitUnset first
 * and calls getAppLimit only when a value is stored, because getAppLimit throws otherwise. When
 * nothing is stored it only builds and logs a JSON request body.
 */
package com.dalrolor.common.dialog;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalrolor.common.CommonConstants;
import com.dalrolor.common.log.Logger;
import com.dalrolor.ui.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class AppTypeHelper {
    public static final String listAppConfigKey = "ListAppConfig";
    public static final String configValueKey = "ConfigValue";
    private static final String tag = "AppTypeHelper";
    private static final String logTag = CommonConstants.baseUrl;
    public static final String appTypeCode = "11017";
    public static final String appTypeKey = "AppType";

    public static void checkAppType() {
        try {
            // The unset check comes first so getAppLimit is normally not reached without a stored
            // value; the catch below handles its IllegalStateException if it is.
            if (AppTypeHelper.isAppLimitUnset()) {
                AppTypeHelper.logAppType(1);
            } else {
                CommonConstants.firstRun = AppTypeHelper.getAppLimit();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static void logAppType(int apiVersion) {
        Logger.debug(tag, "getLimitByAppType : ");

        final JSONObject jsonBody = new JSONObject();
        try {
            // Builds {"AppType":1}; the log line then reads type=11017{"AppType":1}.
            jsonBody.put("AppType", 1);
            Logger.verbose(tag, "type=" + appTypeCode + jsonBody.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取本地保存的app_limit，未保存时抛出IllegalStateException
     */
    public static boolean getAppLimit() {
        // Any stored non-zero value reads as true and 0 reads as false, e.g. a stored 1 gives
        // true.
        if (isAppLimitUnset()) {
            throw new IllegalStateException("It is not save in local, it need to update.");
        }

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        String SHARED_KEY_APP_LIMIT = "app_limit";
        int newAppStatus = sp.getInt(SHARED_KEY_APP_LIMIT, 0);
        return newAppStatus != 0;
    }

    public static boolean isAppLimitUnset() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        String SHARED_KEY_APP_LIMIT = "app_limit";
        // -1 is the sentinel default for a missing key, so a stored -1 also counts as unset.
        return sp.getInt(SHARED_KEY_APP_LIMIT, -1) == -1;
    }

    private static void saveAppLimit(int newAppStatus) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        String SHARED_KEY_APP_LIMIT = "app_limit";
        // commit() writes synchronously, so a following isAppLimitUnset already sees the new
        // value.
        sp.edit().putInt(SHARED_KEY_APP_LIMIT, newAppStatus).commit();
    }
}
