/*
 * Declares the account and session calls: fetching a given URL, registration, login by password or
 * by a third-party token, profile edits, changing the mobile number, password recovery, version
 * check and feedback. Each method takes an HttpHelper.HttpCallback and returns an OkHttp Call, so
 * the caller gets the outcome through the callback and can keep the Call to cancel it. A Context
 * parameter lets an implementation read the stored user, as BaseApi.session does.
 */
package com.dalrolor.net;

import android.content.Context;

import okhttp3.Call;

/** Account and session requests. Mobile numbers passed to the code requests arrive encrypted and URL-encoded. */
public interface ApiService {

    Call getAsync(Context context, String url, HttpHelper.HttpCallback callback);

    Call request(Context context, String url, HttpHelper.HttpCallback callback);

    Call getMessageList(Context context, String url, HttpHelper.HttpCallback callback);

    /**
     * encodedMobile is the encrypted number already URL-encoded; BaseApi.decode is how this
     * package's HTTP implementations undo that first encoding before the form encodes it again.
     */
    Call getRegisterCode(String encodedMobile, HttpHelper.HttpCallback callback);

    Call register(String mobile, String code, String password, String barcode, HttpHelper.HttpCallback callback);

    Call getLoginStatus(String mobile, String id, HttpHelper.HttpCallback callback);

    Call login(String mobile, String password, HttpHelper.HttpCallback callback);

    Call logout(Context context, HttpHelper.HttpCallback callback);

    Call refreshUserInfo(Context context, HttpHelper.HttpCallback callback);

    Call getUserInfo(String uid, HttpHelper.HttpCallback callback);

    Call changePassword(Context context, String oldPassword, String newPassword, HttpHelper.HttpCallback callback);

    Call updateNickName(Context context, String nickname, HttpHelper.HttpCallback callback);

    /** Sets the signed-in user's sex (the gender of the user's own family member). */
    Call updateGender(Context context, String gender, HttpHelper.HttpCallback callback);

    Call getUpdateMobileCode(Context context, String encodedMobile, HttpHelper.HttpCallback callback);

    Call updateMobile(Context context, String mobile, String code, String password, HttpHelper.HttpCallback callback);

    /**
     * Takes the same encrypted, URL-encoded form of the mobile as getRegisterCode.
     */
    Call sendFindPasswordCode(String encodedMobile, HttpHelper.HttpCallback callback);

    Call validateMobileCode(String mobile, String code, HttpHelper.HttpCallback callback);

    Call checkRealName(String mobile, String code, String realName, HttpHelper.HttpCallback callback);

    Call resetPassword(String mobile, String code, String password, HttpHelper.HttpCallback callback);

    /**
     * Same encodedMobile form as getRegisterCode and sendFindPasswordCode.
     */
    Call sendVerificationCode(String encodedMobile, HttpHelper.HttpCallback callback);

    Call checkMobileRegistered(String mobile, String code, HttpHelper.HttpCallback callback);

    Call bindAccount(String openId, String mobile, String password, String recommendCode, HttpHelper.HttpCallback callback);

    Call loginByThirdParty(String accessToken, String openId, String type, HttpHelper.HttpCallback callback);

    Call checkVersion(String version, HttpHelper.HttpCallback callback);

    /** Sends the user's feedback text. */
    Call submitFeedback(Context context, String content, HttpHelper.HttpCallback callback);
}
