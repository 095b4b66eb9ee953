/*
 * Implements MessageApi and ArticleApi in one class. Each method posts the session fields plus its
 * own keys to an ApiUrls address through BaseApi.post.
 */
package com.dalrolor.net;

import android.content.Context;

import com.dalrolor.common.constants.ApiUrls;

import okhttp3.Call;

/** MessageApi and ArticleApi over HTTP. */
class MessageApiImpl extends BaseApi implements MessageApi, ArticleApi {

    @Override
    public Call getCategories(Context context, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.getMessageCategory, session(context), callback);
    }

    @Override
    public Call getMessageList(Context context, String category, String page, String pageSize,
                               HttpHelper.HttpCallback callback) {
        // page and pageSize are Strings passed straight through, whereas CommonApiImpl converts an
        // int page.
        return post(ApiUrls.getMessages, session(context, "category", category, "page", page, "size", pageSize),
                callback);
    }

    @Override
    public Call readMessage(Context context, String messageId, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.readMessage, session(context, "id", messageId), callback);
    }
}
