// Stand-in for the Umeng social sign-in SDK (com.umeng.socialize); no sign-in service can be reached here.
package com.umeng.socialize.bean;

import android.util.SparseArray;

import com.umeng.socialize.sso.e_2;

/**
 * The shared set of platform sign-in handlers, found by the request code each answers to.
 */
public class SocializeConfig {

    private static final SocializeConfig SHARED = new SocializeConfig();

    private final SparseArray<e_2> handlers = new SparseArray<e_2>();

    public static SocializeConfig getSocializeConfig() {
        return SHARED;
    }

    /** Adds the handler, replacing the one with the same request code. */
    public void a(e_2 handler) {
        handlers.put(handler.getRequestCode(), handler);
    }

    /** The handler for the request code, or null. */
    public e_2 a(int requestCode) {
        return handlers.get(requestCode);
    }
}
