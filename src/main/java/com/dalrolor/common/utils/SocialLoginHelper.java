/*
 * Runs third-party login in three stages: SDK authorization, fetching the platform profile, then
 * logging in to the app server and storing the session. login records the platform type string and
 * starts authorization with authListener. On success, fetchUserInfo requests the profile and, for
 * platformType "0", "1" or "2", forwards a token and an open id to loginToServer as server type
 * "2", "3" or "1". Outcomes reach the caller through the LoginCallback set with setListener, and
 * every listener call is null-guarded. socialService is assigned only in getSocialService, so that
 * must run before login or fetchUserInfo.
 */
package com.dalrolor.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.dalrolor.common.CommonConstants;
import com.dalrolor.common.log.Logger;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.ApiService;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.MyApplication;
import com.dalrolor.ui.activity.user.LoginActivity;
import com.dalrolor.ui.view.ToastHelper;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 整个社交登录流程由该类控制
 * 包括授权、获取用户信息和服务器登录
 */
public class SocialLoginHelper {

    /**
     * Returned by findPlatformState when no stored account has the requested login type.
     */
    public static final int CODE_NONE = -1;

    protected static final String TAG = "InitSocialSDK";

    /**
     * Static, so it is shared by all helpers and overwritten by each successful profile fetch; it
     * holds whichever bundle value served as the open id.
     */
    public static Object openId;

    public interface LoginCallback {
        void onLoginSuccess();
        void onLoginFailed();
        void onAuthSuccess();
        void onSessionExpired();
    }

    private UMSocialService socialService;
    private LoginCallback listener;
    /**
     * Kept so that starting a new server login, or calling cancel, can abort the request still in
     * flight.
     */
    private okhttp3.Call loginCall;
    private Activity activity;
    private ApiService userApi = new RequestBuilder<ApiService>()
            .create(RequestBuilder.ApiType.USER);
    private String platformName;

    /**
     * The SDKs are registered before activity is stored. activity is used later for toasts, saving
     * the session and reopening LoginActivity.
     */
    public SocialLoginHelper(Activity context) {
        initSdks(context);
        activity = context;
    }

    public UMSocialService getSocialService() {
        // The returned service is also stored in socialService, which login and fetchUserInfo call
        // without a null check.
        socialService = com.umeng.socialize.controller.a_2
                .a("com.umeng.login");
        return socialService;
    }

    public void setListener(LoginCallback listener) {
        this.listener = listener;
    }

    /**
     * 初始化,配置第三方app
     */
    public void initSdks(Activity context) {

        // Any exception from the two registrations is printed and swallowed, so the constructor
        // still completes.
        try {
            // QQ
            new com.umeng.socialize.sso.d_2(context, CommonConstants.qqAppId,
                    CommonConstants.qqAppKey).i();

            // Wechat
            new com.umeng.socialize.weixin.a.a_2(context, CommonConstants.wechatAppId,
                    CommonConstants.wechatAppSecret).i();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private SocializeListeners.UMAuthListener authListener = new SocializeListeners.UMAuthListener() {
        @Override
        public void a(com.umeng.socialize.bean.h share_media) {
        }

        @Override
        public void a(com.umeng.socialize.a.a_2 e, com.umeng.socialize.bean.h media) {
            // The overload taking an error reports failure to the listener and shows an
            // authorization-failed toast.
            if (listener != null) {
                listener.onLoginFailed();
            }
            ToastHelper.showText(MyApplication.getAppContext(), "授权失败", Toast.LENGTH_SHORT);
        }

        @Override
        public void a(Bundle value, com.umeng.socialize.bean.h platform) {
            // The bundle overload is the success path: the listener hears onAuthSuccess before the
            // profile is fetched.
            if (listener != null) {
                listener.onAuthSuccess();
            }
            Set<String> keys = value.keySet();
            Iterator<String> it = keys.iterator();

            while (it.hasNext()) {
                String key = it.next();
                Object values = value.get(key);
                Logger.debug(TAG, "key=" + key);

                if (key.equals("uid")) {
                    if (values != null) {
                    }
                }

            }

            // The authorization bundle is passed on as extras, because the token and id for some
            // platforms are read from it rather than from the profile.
            fetchUserInfo(activity, platform, platformName, value);
        }

        @Override
        public void b(com.umeng.socialize.bean.h share_media) {
            // b reports failure to the listener and shows an authorization-cancelled toast.
            if (listener != null) {
                listener.onLoginFailed();
            }

            ToastHelper.showText(null, "授权取消", Toast.LENGTH_SHORT);
        }
    };

    /**
     * 三方登录
     */
    public void login(Context context, String platform, com.umeng.socialize.bean.h plat,
                      LoginHelper loginHelper, Handler handler) {
        // platformName must be set before authorization starts, since the success callback reads
        // it to pick the server login type.
        platformName = platform;
        socialService.a(context, plat, authListener);
    }

    /**
     * 获取第三方平台的用户信息
     * @param context 上下文
     * @param platform 第三方
     * @param platformType 用户类型
     */
    public void fetchUserInfo(Context context, com.umeng.socialize.bean.h platform,
                              final String platformType, final Bundle extras) {
        socialService.a(context, platform,
                new SocializeListeners.UMDataListener() {

                    /**
                     *  开始在第三方平台获取用户信息的回调接口<br/>
                     */
                    @Override
                    public void a() {

                    }

                    @Override
                    public void a(int status, Map<String, Object> stringObjectMap) {
                        Logger.debug(TAG,"info="+stringObjectMap);
                        // Only status 200 with a non-null profile map continues. Anything else
                        // reports failure, shows the status and reopens LoginActivity with
                        // SINGLE_TOP, which reuses the instance if it is already on top.
                        if (status == 200 && stringObjectMap != null) {
                            if (platformType.equals("0")) {
                                Object accesstoken = extras.get("access_token");
                                openId = extras.get("openid");
                                loginToServer(accesstoken.toString(), openId.toString(),
                                        "2");
                            } else if (platformType.equals("1")) {
                                Object accesstoken = extras.get("access_token");
                                openId = extras.get("openid");
                                loginToServer(accesstoken.toString(), openId.toString(),
                                        "3");
                            } else if (platformType.equals("2")) {
                                // For platformType "2", the token comes from the profile map and
                                // the id from the bundle's "uid". The other two types take both
                                // access_token and openid from the authorization bundle.
                                Logger.debug(TAG,"info_at="+(stringObjectMap.get("access_token") != null));
                                Object accesstoken = stringObjectMap.get("access_token");
                                openId = extras.get("uid");
                                Logger.debug(TAG,"access_token="+(accesstoken != null));
                                Logger.debug(TAG,"openid="+openId);
                                loginToServer(accesstoken.toString(), openId.toString(),
                                        "1");
                            }
                        } else {// 发生错误
                            if (listener != null) {
                                listener.onLoginFailed();
                            }

                            ToastHelper.showText(null, "发生错误：" + status, Toast.LENGTH_SHORT);
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            activity.startActivity(intent);
                        }

                    }

                });

    }

    /**
     * 请求服务器登录
     */
    private void loginToServer(String access_token, String openId, final String type){
        // Any earlier server login still running is cancelled first, so at most one loginCall is
        // live.
        cancelRequest();
        loginCall= userApi.loginByThirdParty(access_token, openId, type, new HttpHelper.HttpCallback() {

            @Override
            public void onFailure(okhttp3.Call call, IOException exception) {
                if (listener != null) {
                    listener.onLoginFailed();
                }
                Logger.debug(TAG,"请求失败＝ request : " + call.toString());
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response)
                    throws IOException {
                // The response body is read once into a string; every status branch below works on
                // that text.
                String entity = response.body().string();
                Logger.debug(TAG, "返回实体为＝" + entity);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(entity);

                    //10006 session失效重新登录
                    if (jsonObject.getString("status").equals("10006")) {
                        if (listener != null) {
                            listener.onSessionExpired();
                        }
                    } else if (jsonObject.getString("status").equals("0")) {//0登录成功
                        // save server session
                        LoginStore.saveLoginInfo(activity, entity, "");
                        if (listener != null) {

                            listener.onLoginSuccess();
                        }
                    } else {
                        ToastHelper.showText(activity, jsonObject.getString("msg"), Toast.LENGTH_SHORT);
                        if (listener != null) {
                            listener.onLoginFailed();
                        }
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                    if (listener != null) {
                        listener.onLoginFailed();
                    }
                }

            }
        });
    }

    // 查找选中的那个账号
    private int findPlatformState(String platformType) {
        // Every stored account of another login type is set to state 1, and the state of a
        // matching account is returned. If several match, the last one wins. All rows are then
        // written back through their state column.
        List<UserInfo> platforms = UserDao.queryAll(MyApplication.getAppContext());
        int state = CODE_NONE;
        for (UserInfo user : platforms) {
            if (!user.getLoginType().equals(platformType)) {
                user.setState(1);
            } else {
                state = user.getState();
            }
        }
        // 更新授权三方平台的选中状态
        UserDao
                .update(MyApplication.getAppContext(), platforms, "state");
        return state;
    }

    /**
     * 取消登录请求
     */
    private void cancelRequest() {
        // Does nothing when no request was made or the last one is already cancelled.
        if (null != loginCall && !loginCall.isCanceled()) {
            loginCall.cancel();
        }
    }

    public void cancel() {
        cancelRequest();
    }
}
