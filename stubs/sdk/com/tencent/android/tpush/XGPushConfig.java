// Stand-in for the XG push SDK (com.tencent.android.tpush); no push server can be reached here.
package com.tencent.android.tpush;

import android.content.Context;

/**
 * Push settings.
 */
public class XGPushConfig {

    static boolean debug;

    /**
     * With debug on, XGPushManager logs what it does.
     */
    public static void enableDebug(Context context, boolean debug) {
        XGPushConfig.debug = debug;
    }
}
