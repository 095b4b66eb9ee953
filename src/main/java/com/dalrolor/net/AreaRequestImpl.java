/*
 * Looks up an area by name: it posts the stored session plus a "name" field to
 * ApiUrls.getAreasByAreaName.
 */
package com.dalrolor.net;

import android.content.Context;

import com.dalrolor.common.constants.ApiUrls;

import okhttp3.Call;

/** AreaRequest over HTTP. */
class AreaRequestImpl extends BaseApi implements AreaRequest {

    @Override
    public Call getAreaByName(Context context, String name, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.getAreasByAreaName, session(context, "name", name), callback);
    }
}
