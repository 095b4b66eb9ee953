// Stand-in for the obfuscated string encoder (package b.a.a) the gesture lock stores its pattern with.
package b.a.a;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Reversible text encoding: a(s) is the Base64 text of s's UTF-8 bytes; GestureLockActivity's
 * decodeGesture turns it back.
 */
public class a_2 {

    public static String a(String text) {
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
