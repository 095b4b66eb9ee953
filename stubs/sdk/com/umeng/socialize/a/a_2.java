// Stand-in for the Umeng social sign-in SDK (com.umeng.socialize); no sign-in service can be reached here.
package com.umeng.socialize.a;

/**
 * Error reported to an authorisation listener.
 */
public class a_2 extends RuntimeException {

    public a_2(String message) {
        super(message);
    }
}
