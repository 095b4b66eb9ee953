package com.dalrolor.common.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of values the server must read back, such as a phone number sent for a
 * verification code: AES/ECB/PKCS5Padding over the UTF-8 bytes with the shared key below, as
 * Base64 without line breaks. Callers URL-encode the result.
 */
public class Encryptor {
    private static final String KEY = "dalrolor.mobile!";

    public static String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"));
        byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
