// Stand-in for the Umeng social sign-in SDK (com.umeng.socialize); no sign-in service can be reached here.
package com.umeng.socialize.controller;

/**
 * Gives the sign-in service for a descriptor.
 */
public class a_2 {

    public static UMSocialService a(String descriptor) {
        return new UMSocialService();
    }
}
