/*
 * Declares paged message listing by category and marking one message as read.
 */
package com.dalrolor.net;

import android.content.Context;

import okhttp3.Call;

/** Message list requests. */
public interface MessageApi {

    /**
     * page and pageSize are text here and are posted unchanged.
     */
    Call getMessageList(Context context, String category, String page, String pageSize, HttpHelper.HttpCallback callback);

    Call readMessage(Context context, String messageId, HttpHelper.HttpCallback callback);
}
