// Stand-in for the Umeng social sign-in SDK (com.umeng.socialize); no sign-in service can be reached here.
package com.umeng.socialize.weixin.c;

import android.app.Activity;
import android.os.Bundle;

/**
 * The activity WeChat answers to; with no WeChat app no answer comes, so it just closes.
 */
public class a_2 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
