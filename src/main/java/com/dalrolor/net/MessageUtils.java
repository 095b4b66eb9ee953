package com.dalrolor.net;

import android.text.TextUtils;
import android.widget.Toast;

import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.ui.MyApplication;
import com.dalrolor.ui.view.ToastHelper;

import org.json.JSONObject;

/** Toasts for a server reply, from any thread: the reply's "msg", or a fallback text when it has none. */
public class MessageUtils {

    public static void showMessage(String responseBody, int fallbackResId) {
        JSONObject json = responseBody == null ? null : JsonParseUtil.parseObject(responseBody);
        String msg = json != null ? json.optString("msg") : "";
        if (TextUtils.isEmpty(msg)) {
            msg = MyApplication.getAppContext().getString(fallbackResId);
        }
        ToastHelper.showText(MyApplication.getAppContext(), msg, Toast.LENGTH_SHORT);
    }

    public static void showError(String responseBody, int fallbackResId) {
        showMessage(responseBody, fallbackResId);
    }
}
