/*
 * Sends the recommendation requests by posting to fixed ApiUrls addresses through BaseApi's post.
 * Each body is built by session(context, ...) from alternating name and value arguments, and the
 * callback and returned Call pass straight through.
 */
package com.dalrolor.net;

import android.content.Context;

import com.dalrolor.common.constants.ApiUrls;

import okhttp3.Call;

/** RecommendApi over HTTP. */
class RecommendApiImpl extends BaseApi implements RecommendApi {

    @Override
    public Call getMinMonth(Context context, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.getStartYearMonth, session(context), callback);
    }

    @Override
    public Call getRecMonth(Context context, String month, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.getMyRecommended, session(context, "month", month), callback);
    }

    @Override
    public Call getRankList(Context context, String month, int page, int pageSize, HttpHelper.HttpCallback callback) {
        // The int page and pageSize are turned into text for "page" and "size"; for example, page
        // 2 and size 20 go out as "2" and "20".
        return post(ApiUrls.getRankingList, session(context, "month", month, "page", String.valueOf(page),
                "size", String.valueOf(pageSize)), callback);
    }

    @Override
    public Call queryRecommend(Context context, String startTime, String endTime, int page, String type,
                               HttpHelper.HttpCallback callback) {
        // The start and end times and the type are sent exactly as the caller gives them, under
        // "starttime", "endtime" and "type".
        return post(ApiUrls.getRecommendList, session(context, "starttime", startTime, "endtime", endTime,
                "page", String.valueOf(page), "type", type), callback);
    }
}
