/*
 * Declares one area lookup by name, answered through the callback.
 */
package com.dalrolor.net;

import android.content.Context;

import okhttp3.Call;

/** Area lookup requests. */
public interface AreaRequest {

    Call getAreaByName(Context context, String name, HttpHelper.HttpCallback callback);
}
