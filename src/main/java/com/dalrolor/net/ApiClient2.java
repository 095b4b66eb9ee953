package com.dalrolor.net;

import android.content.Context;

import okhttp3.Call;

/** Hospital department and doctor comment requests. */
public interface ApiClient2 {

    Call request(Context context, String url, String hospitalId, HttpHelper.HttpCallback callback);

    /** Departments of a hospital that offer report queries, from the server whose API root is apiBaseUrl. */
    Call fetch(Context context, String apiBaseUrl, String hospitalId, HttpHelper.HttpCallback callback);

    Call getComments(Context context, String doctorId, String page, String pageSize, HttpHelper.HttpCallback callback);

    Call addComment(Context context, String doctorId, String isAnonymous, String star, String content,
                    HttpHelper.HttpCallback callback);
}
