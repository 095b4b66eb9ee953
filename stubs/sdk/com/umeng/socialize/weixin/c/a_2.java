// Stand-in for the Umeng social sign-in SDK (com.umeng.socialize): the activity WeChat answers a
// sign-in to; the stand-in WeChat (controller.UMSocialService) starts it with the answer.
package com.umeng.socialize.weixin.c;

import android.app.Activity;
import android.os.Bundle;

import com.umeng.socialize.bean.h;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * The activity WeChat answers to: it hands the answer in its extras to the authorisation waiting
 * for it, then closes.
 */
public class a_2 extends Activity {

    private static SocializeListeners.UMAuthListener waiting;

    /** The authorisation that WeChat's next answer goes to. */
    public static synchronized void await(SocializeListeners.UMAuthListener listener) {
        waiting = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SocializeListeners.UMAuthListener listener;
        synchronized (a_2.class) {
            listener = waiting;
            waiting = null;
        }
        if (listener != null && getIntent().getExtras() != null) {
            listener.a(getIntent().getExtras(), h.WEIXIN);
        }
        finish();
    }
}
