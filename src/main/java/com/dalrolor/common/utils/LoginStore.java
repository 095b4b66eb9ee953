package com.dalrolor.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Keeps the account of a successful login: the user from the reply's "data" becomes the one
 * logged-in user (state 0), every other stored user gets state 1, and the mobile number is
 * remembered for the login screen.
 */
public class LoginStore {
    private static final String PREFS_LOGIN_USER = "medical_current_loginuser";

    /**
     * @param response the login reply, {"status":"0","data":{...}}
     * @param password the encoded password that was sent, or "" for a third-party login
     */
    public static void saveLoginInfo(Context context, String response, String password) {
        JSONObject data;
        try {
            data = new JSONObject(new JSONObject(response).getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String uid = data.optString("uid");

        UserInfo user = null;
        List<UserInfo> users = UserDao.queryAllUsers(context);
        for (UserInfo stored : users) {
            if (String.valueOf(stored.getUid()).equals(uid)) {
                user = stored;
            } else {
                stored.setState(1);
            }
        }
        UserDao.updateUsers(context, users, "state");

        if (user == null) {
            user = new UserInfo();
        }
        user.setUid(uid);
        user.setPassword(password);
        user.setToken(data.optString("token"));
        user.setDeviceNum(data.optString("devicenum"));
        user.setMobile(data.optString("mobile"));
        user.setNickname(data.optString("nickname"));
        user.setHeadShotUrl(data.optString("headshoturl"));
        user.setRecommend(data.optString("is_recommend"));
        user.setRecommendNumber(data.optString("recommend_number"));
        user.setRecommendQrCodeUrl(data.optString("recommend_qr_code_url"));
        user.setState(0);
        UserDao.save(context, user);

        String mobile = data.optString("mobile");
        if (!StringUtils.isEmpty(mobile)) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_LOGIN_USER, Context.MODE_PRIVATE);
            preferences.edit().putString("mobile", mobile).apply();
        }
    }
}
