// Stand-in for the Tencent MTA analytics SDK (com.tencent.stat); nothing is recorded or sent.
package com.tencent.stat;

import android.content.Context;

/**
 * Page-visit analytics; the stand-in records nothing.
 */
public class StatService {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
