package com.dalrolor.common.helper;

import android.content.Context;

import com.dalrolor.common.CommonConstants;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

/**
 * Push account of the logged-in user: the push service is enabled and bound to the account at
 * login and unbound at logout.
 */
public class LoginManager {

    /**
     * Turns the push service on or off for this device.
     */
    public static void configure(Context context, boolean enabled) {
        XGPushManager.enableService(context, enabled);
    }

    /**
     * Binds this device's push registration to account; callback reports the outcome.
     */
    public static void registerPush(Context context, String account, XGIOperateCallback callback) {
        XGPushManager.registerPush(context, account, callback);
    }

    public static void unregisterPush(Context context) {
        XGPushManager.unregisterPush(context);
    }

    /**
     * Drops what belongs to the logged-out account: its push binding and the gesture-lock state.
     */
    public static void clearLogin(Context context) {
        unregisterPush(context);
        CommonConstants.offline = false;
        CommonConstants.pushEnabled = false;
        CommonConstants.lastSyncTime = 0;
    }
}
