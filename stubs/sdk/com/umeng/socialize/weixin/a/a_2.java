// Stand-in for the Umeng social sign-in SDK (com.umeng.socialize); no sign-in service can be reached here.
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
}
