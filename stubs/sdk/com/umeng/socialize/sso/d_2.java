// Stand-in for the Umeng social sign-in SDK (com.umeng.socialize); no sign-in service can be reached here.
package com.umeng.socialize.sso;

import android.content.Context;

/**
 * QQ sign-in handler for the app's QQ id and key.
 */
public class d_2 extends e_2 {

    public d_2(Context context, String appId, String appKey) {
        super(5658);
    }
}
