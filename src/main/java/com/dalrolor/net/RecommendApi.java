/*
 * Declares referral statistics requests: the earliest month, one month's figures, a paged rank
 * list and a query over a time range.
 */
package com.dalrolor.net;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;

/** Recommendation (referral) statistics requests. */
public interface RecommendApi {

    Call getMinMonth(Context context, HttpHelper.HttpCallback callback);

    Call getRecMonth(Context context, String month, HttpHelper.HttpCallback callback);

    Call getRankList(Context context, String month, int page, int pageSize, HttpHelper.HttpCallback callback);

    /**
     * Of the four methods, only queryRecommend declares IOException, so its callers must catch or
     * rethrow it.
     */
    Call queryRecommend(Context context, String startTime, String endTime, int page, String type,
                        HttpHelper.HttpCallback callback) throws IOException;
}
