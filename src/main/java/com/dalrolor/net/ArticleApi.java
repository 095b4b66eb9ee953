/*
 * Declares the message-category request; MessageApiImpl implements it over HTTP.
 */
package com.dalrolor.net;

import android.content.Context;

import okhttp3.Call;

/** Message category requests. */
public interface ArticleApi {

    Call getCategories(Context context, HttpHelper.HttpCallback callback);
}
