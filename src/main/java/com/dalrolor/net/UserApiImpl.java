/*
 * Sends the account requests: sign-up, login and logout, profile edits, password recovery,
 * third-party binding, version check and feedback. Calls that take a Context build their body with
 * session(context, ...). Calls without one use form(...) with only their own fields, except
 * getUserInfo, which takes the session from the application context. Where a method receives an
 * encoded mobile, decode runs on it before it is sent. getAsync is the only call that issues a
 * GET, and it goes through HttpHelper directly.
 */
package com.dalrolor.net;

import android.content.Context;

import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.ui.MyApplication;

import okhttp3.Call;

/** ApiService over HTTP. */
class UserApiImpl extends BaseApi implements ApiService {

    @Override
    public Call getAsync(Context context, String url, HttpHelper.HttpCallback callback) {
        // The context is not used, and both middle arguments are null, so the url is fetched
        // exactly as given.
        return HttpHelper.get(url, null, null, callback);
    }

    @Override
    public Call request(Context context, String url, HttpHelper.HttpCallback callback) {
        // The session fields are posted to whatever address the caller supplies.
        return post(url, session(context), callback);
    }

    @Override
    public Call getMessageList(Context context, String url, HttpHelper.HttpCallback callback) {
        // Builds the same body as request: the session only, to the caller's url.
        return post(url, session(context), callback);
    }

    @Override
    public Call getRegisterCode(String encodedMobile, HttpHelper.HttpCallback callback) {
        // The mobile is decoded first, and only the decoded number goes out as "mobile".
        return post(ApiUrls.getRegisterCode, form("mobile", decode(encodedMobile)), callback);
    }

    @Override
    public Call register(String mobile, String code, String password, String barcode,
                         HttpHelper.HttpCallback callback) {
        // Sent without any session fields; the four values go under "mobile", "identifycode",
        // "password" and "barcode".
        return post(ApiUrls.register, form("mobile", mobile, "identifycode", code, "password", password,
                "barcode", barcode), callback);
    }

    @Override
    public Call getLoginStatus(String mobile, String id, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.getLoginStatus, form("mobile", mobile, "id", id), callback);
    }

    @Override
    public Call login(String mobile, String password, HttpHelper.HttpCallback callback) {
        // Like the other calls that take no context, this one posts only its own two fields.
        return post(ApiUrls.login, form("mobile", mobile, "password", password), callback);
    }

    @Override
    public Call logout(Context context, HttpHelper.HttpCallback callback) {
        // Only the session fields are posted to the logout address.
        return post(ApiUrls.logout, session(context), callback);
    }

    /** After a mobile change the session ends; the screen then returns to login. */
    @Override
    public Call refreshUserInfo(Context context, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.logout, session(context), callback);
    }

    /** The stored user's session goes with it: the reply is that user with its own family member ("self"). */
    @Override
    public Call getUserInfo(String uid, HttpHelper.HttpCallback callback) {
        // The application context supplies the session, so a caller needs no Context of its own.
        return post(ApiUrls.getUserInfo, session(MyApplication.getAppContext(), "uid", uid), callback);
    }

    @Override
    public Call changePassword(Context context, String oldPassword, String newPassword,
                               HttpHelper.HttpCallback callback) {
        // Both passwords are sent as given, under "oldpassword" and "newpassword".
        return post(ApiUrls.updateUserInfo, session(context, "oldpassword", oldPassword,
                "newpassword", newPassword), callback);
    }

    @Override
    public Call updateNickName(Context context, String nickname, HttpHelper.HttpCallback callback) {
        // The nickname and the gender post to the same address, each with only its own field, so
        // one change never resends the other.
        return post(ApiUrls.updateUser, session(context, "nickname", nickname), callback);
    }

    @Override
    public Call updateGender(Context context, String gender, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.updateUser, session(context, "gender", gender), callback);
    }

    @Override
    public Call getUpdateMobileCode(Context context, String encodedMobile, HttpHelper.HttpCallback callback) {
        // The mobile is decoded before it goes out beside the session.
        return post(ApiUrls.getUpdateMobileCode, session(context, "mobile", decode(encodedMobile)), callback);
    }

    @Override
    public Call updateMobile(Context context, String mobile, String code, String password,
                             HttpHelper.HttpCallback callback) {
        // The new mobile, its code and the password are all sent in one request.
        return post(ApiUrls.updateUserMobile, session(context, "mobile", mobile, "identifycode", code,
                "password", password), callback);
    }

    @Override
    public Call sendFindPasswordCode(String encodedMobile, HttpHelper.HttpCallback callback) {
        // As in getRegisterCode, only the decoded mobile is sent, here to the find-password
        // address.
        return post(ApiUrls.getFindPwdCode, form("mobile", decode(encodedMobile)), callback);
    }

    @Override
    public Call validateMobileCode(String mobile, String code, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.validateMobileInfo, form("mobile", mobile, "identifycode", code), callback);
    }

    @Override
    public Call checkRealName(String mobile, String code, String realName, HttpHelper.HttpCallback callback) {
        // Sends the same mobile and code as validateMobileCode, plus "realname".
        return post(ApiUrls.checkRealName, form("mobile", mobile, "identifycode", code, "realname", realName),
                callback);
    }

    @Override
    public Call resetPassword(String mobile, String code, String password, HttpHelper.HttpCallback callback) {
        // The mobile and code are sent again together with the new password.
        return post(ApiUrls.resetPassword, form("mobile", mobile, "identifycode", code, "password", password),
                callback);
    }

    @Override
    public Call sendVerificationCode(String encodedMobile, HttpHelper.HttpCallback callback) {
        // The decoded mobile goes to the address for third-party binding codes.
        return post(ApiUrls.getBindThirdPartyICode, form("mobile", decode(encodedMobile)), callback);
    }

    @Override
    public Call checkMobileRegistered(String mobile, String code, HttpHelper.HttpCallback callback) {
        return post(ApiUrls.bindThirdPartyCheckMobile, form("mobile", mobile, "identifycode", code), callback);
    }

    @Override
    public Call bindAccount(String openId, String mobile, String password, String recommendCode,
                            HttpHelper.HttpCallback callback) {
        // The third-party openid is sent with the account fields and "recommendcode".
        return post(ApiUrls.bindThirdParty, form("openid", openId, "mobile", mobile, "password", password,
                "recommendcode", recommendCode), callback);
    }

    @Override
    public Call loginByThirdParty(String accessToken, String openId, String type,
                                  HttpHelper.HttpCallback callback) {
        // The token field name keeps its underscore: "access_token".
        return post(ApiUrls.loginByThirdParty, form("access_token", accessToken, "openid", openId, "type", type),
                callback);
    }

    @Override
    public Call checkVersion(String version, HttpHelper.HttpCallback callback) {
        // Only the version text is sent; no session fields go with it.
        return post(ApiUrls.getVersionInfo, form("version", version), callback);
    }

    @Override
    public Call submitFeedback(Context context, String content, HttpHelper.HttpCallback callback) {
        // The feedback text goes out as "content" with the session.
        return post(ApiUrls.submitFeedback, session(context, "content", content), callback);
    }
}
