// Stand-in for the Umeng social sign-in SDK (com.umeng.socialize); no sign-in service can be reached here.
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.bean.SocializeConfig;

/**
 * A platform's sign-in handler, known by the request code of its sign-in activity.
 */
public abstract class e_2 {

    private final int requestCode;

    protected e_2(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    /**
     * Takes the platform app's answer to a sign-in. No sign-in is ever started here, so there is
     * nothing to pass on.
     */
    public void a(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Whether the platform's own app is installed; none is on this device.
     */
    public boolean e() {
        return false;
    }

    /**
     * Adds this handler to the shared configuration.
     */
    public void i() {
        SocializeConfig.getSocializeConfig().a(this);
    }
}
