// Stand-in for the Umeng social sign-in SDK (com.umeng.socialize): no sign-in service can be reached
// here, so each platform answers with a local identity whose uid is the system property
// "social.uid" (default "1001"); WeChat answers through the app's WXEntryActivity, as WeChat does.
package com.umeng.socialize.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.h;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.weixin.c.a_2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Sign-in with a platform. The authorisation answers with the local identity of that platform:
 * "uid" and "openid" are the platform's name and the setting's uid (e.g. "qq-1001"), with an
 * "access_token" for it. QQ and Sina answer at once; for WeChat the stand-in WeChat starts the
 * app's WXEntryActivity with the answer as its extras, which hands it on (see weixin.c.a_2).
 */
public class UMSocialService {

    /** The setting that names the local user's uid on every platform. */
    public static final String UID_PROPERTY = "social.uid";

    UMSocialService() {
    }

    public SocializeConfig c() {
        return SocializeConfig.getSocializeConfig();
    }

    /**
     * Authorises with the platform: the listener gets start, then the answer.
     */
    public void a(Context context, h platform, SocializeListeners.UMAuthListener listener) {
        listener.a(platform);
        Bundle answer = new Bundle();
        answer.putString("uid", openId(platform));
        answer.putString("openid", openId(platform));
        answer.putString("access_token", "token-" + openId(platform));
        if (platform == h.WEIXIN) {
            a_2.await(listener);
            Intent intent = new Intent().setClassName(context.getPackageName(),
                    context.getPackageName() + ".wxapi.WXEntryActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent.putExtras(answer));
        } else {
            listener.a(answer, platform);
        }
    }

    /**
     * Fetches the signed-in user's info from the platform: the listener gets start, then status
     * 200 with the identity's "uid", "access_token" and "screen_name".
     */
    public void a(Context context, h platform, SocializeListeners.UMDataListener listener) {
        listener.a();
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("uid", openId(platform));
        info.put("access_token", "token-" + openId(platform));
        info.put("screen_name", openId(platform));
        listener.a(200, info);
    }

    private static String openId(h platform) {
        return platform.name().toLowerCase(Locale.ROOT) + "-" + System.getProperty(UID_PROPERTY, "1001");
    }
}
