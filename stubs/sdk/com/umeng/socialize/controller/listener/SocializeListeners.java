// Stand-in for the Umeng social sign-in SDK (com.umeng.socialize); no sign-in service can be reached here.
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.a.a_2;
import com.umeng.socialize.bean.h;

import java.util.Map;

/**
 * Listener types of the sign-in calls.
 */
public class SocializeListeners {

    /**
     * Authorisation progress: a(platform) start, a(error, platform) failure, a(values, platform)
     * success, b(platform) cancelled.
     */
    public interface UMAuthListener {

        void a(h platform);

        void a(a_2 error, h platform);

        void a(Bundle values, h platform);

        void b(h platform);
    }

    /**
     * User info fetch: a() start, a(status, info) done (status 200 on success).
     */
    public interface UMDataListener {

        void a();

        void a(int status, Map<String, Object> info);
    }
}
