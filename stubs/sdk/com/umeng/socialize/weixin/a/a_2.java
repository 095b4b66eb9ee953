// Stand-in for the Umeng social sign-in SDK (com.umeng.socialize): the stand-in WeChat counts as
// installed, and answers through the app's WXEntryActivity.
package com.umeng.socialize.weixin.a;

import android.content.Context;

import com.umeng.socialize.sso.e_2;

/**
 * WeChat sign-in handler for the app's WeChat id and secret.
 */
public class a_2 extends e_2 {

    public a_2(Context context, String appId, String appSecret) {
        super(10086);
    }

    /** The stand-in WeChat is there to answer. */
    @Override
    public boolean e() {
        return true;
    }
}
