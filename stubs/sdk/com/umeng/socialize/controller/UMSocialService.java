// Stand-in for the Umeng social sign-in SDK (com.umeng.socialize); no sign-in service can be reached here.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.a.a_2;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.h;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * Sign-in with a platform. No platform service is reachable, so every authorisation fails with
 * "not available" and no user info can be fetched.
 */
public class UMSocialService {

    /** Status a user info fetch answers with when no authorisation was made. */
    private static final int STATUS_NOT_AUTHORIZED = -101;

    UMSocialService() {
    }

    public SocializeConfig c() {
        return SocializeConfig.getSocializeConfig();
    }

    /**
     * Authorises with the platform: the listener gets start, then the error.
     */
    public void a(Context context, h platform, SocializeListeners.UMAuthListener listener) {
        listener.a(platform);
        listener.a(new a_2("sign-in with " + platform + " is not available"), platform);
    }

    /**
     * Fetches the signed-in user's info from the platform: the listener gets start, then a
     * failure status with no info.
     */
    public void a(Context context, h platform, SocializeListeners.UMDataListener listener) {
        listener.a();
        listener.a(STATUS_NOT_AUTHORIZED, null);
    }
}
