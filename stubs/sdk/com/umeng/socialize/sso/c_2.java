// Stand-in for the Umeng social sign-in SDK (com.umeng.socialize); no sign-in service can be reached here.
package com.umeng.socialize.sso;

/**
 * Sina Weibo sign-in handler.
 */
public class c_2 extends e_2 {

    public c_2() {
        super(5650);
    }
}
