/*
 * Encrypts and decrypts whole files with AES/CFB and short values with AES/CBC, turning a text
 * seed into a 16-byte key through deriveAesKey. cryptFile streams a source file through the cipher
 * chunk by chunk into a truncated target file. encrypt and decrypt form a pair around hex strings
 * built by bytesToHex and read back by hexToBytes. Each cipher is initialised with the same fixed
 * IV. Failures are swallowed: cryptFile reports false, while encrypt and decrypt return null.
 */
package com.dalrolor.common.dialog;

import android.os.Build;

import com.dalrolor.common.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {
    public static final String logTag = CryptoHelper.class.getSimpleName();
    Runtime r = Runtime.getRuntime();

    public static byte[] key;

    /**
     * Fixed salt for the PBKDF2 branch; changing it changes every key derived on API 24 and above.
     */
    private static final byte[] KDF_SALT = "com.dalrolor".getBytes();

    public boolean cryptFile(int mode, String pathBefore, String pathAfter, String password) {
        // Rejects any mode other than encrypt or decrypt before any file is opened.
        if (mode != Cipher.ENCRYPT_MODE && mode != Cipher.DECRYPT_MODE) {
            Logger.verbose(logTag, "11时间=" + System.currentTimeMillis());
            return false;
        }

        FileChannel outChannel = null;
        FileChannel inChannel = null;
        boolean success = true;
        try {
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");

            byte[] encoded = deriveAesKey(password.getBytes());

            File source = new File(pathBefore);
            File target = new File(pathAfter);

            RandomAccessFile aFile = new RandomAccessFile(source, "r");
            inChannel = aFile.getChannel();
            RandomAccessFile aFile2 = new RandomAccessFile(target, "rw");
            // Truncates an existing target so that a shorter output leaves no old bytes behind.
            aFile2.setLength(0);
            outChannel = aFile2.getChannel();

            SecretKeySpec skeySpec = new SecretKeySpec(encoded, "AES");
            Logger.verbose(logTag, "10时间="+System.currentTimeMillis());
            // CFB with NoPadding keeps each chunk's output the same length as its input, so the
            // target ends up the same size as the source.
            cipher.init(mode, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));

            // 每次读取1024字节，逐块独立加解密后写入目标文件
            ByteBuffer buf = ByteBuffer.allocate(1024);
            while (inChannel.read(buf) != -1) {
                buf.flip();

                byte[] thisTime = new byte[buf.remaining()];
                buf.get(thisTime, 0, thisTime.length);
                // doFinal returns the cipher to its initialised state, so every chunk starts again
                // from the same IV.
                byte[] nextTime = cipher.doFinal(thisTime);
                outChannel.write(ByteBuffer.wrap(nextTime));

                buf.clear();
            }

        } catch (Exception e) {
            // Any failure, including a missing source or a wrong key size, turns the result into
            // false; a partly written target stays on disk.
            success = false;
        } finally {
            try {
                if (inChannel != null) {
                    // Closing each channel also closes the RandomAccessFile it came from.
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
                Logger.verbose(logTag, "11时间="+System.currentTimeMillis());
            } catch (IOException e) { /* ignore */ }
        }
        return success;
    }


    public String encrypt(String plainText, String pass) {
        byte[] encrypted = null;
        try {
            // The first argument seeds the key and the second argument's bytes are encrypted; e.g.
            // a 5-byte value pads to 16 bytes and comes back as 32 hex characters.
            byte[] encoded = deriveAesKey(plainText.getBytes());
            encrypted = encryptAes(encoded, pass.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted == null ? null : bytesToHex(encrypted);
    }

    public String decrypt(String encryptedHex, String pass) {
        Logger.verbose(logTag, "decrypt=" + key);
        String plainText = null;
        try {
            // Mirrors encrypt: the first argument seeds the key and the second is hex-decoded
            // ciphertext, so decrypt(s, encrypt(s, v)) returns v.
            byte[] encoded = deriveAesKey(encryptedHex.getBytes());
            byte[] rawKey = hexToBytes(pass);
            byte[] result = decryptAes(encoded, rawKey);
            plainText = new String(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return plainText;
    }

    // 由种子确定性地生成128位AES密钥
    private byte[] deriveAesKey(byte[] textEncoded) throws Exception {
        SecureRandom sr;
        // Android 7.0起系统不再提供Crypto的SHA1PRNG，改由PBKDF2派生
        if (Build.VERSION.SDK_INT >= 24) {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                    new PBEKeySpec(new String(textEncoded).toCharArray(), KDF_SALT, 10000, 128)).getEncoded();
        } else if (Build.VERSION.SDK_INT >= 17) {
            sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        } else {
            sr = SecureRandom.getInstance("SHA1PRNG");
        }
        // Seeding before any output is drawn makes the generator yield the same key for the same
        // seed.
        sr.setSeed(textEncoded); // set seed, and from now it won't use the default one which looks unpredictable
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        kgen.init(128, sr);
        SecretKey skey = kgen.generateKey();

        return skey.getEncoded();
    }

    private byte[] encryptAes(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private byte[] decryptAes(byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    public String stringToHex(String text) {
        return bytesToHex(text.getBytes());
    }

    public String hexToString(String hexString) {
        return new String(hexToBytes(hexString));
    }

    public byte[] hexToBytes(String hex) {
        // An odd trailing character is ignored, e.g. "0AF" gives the single byte 0x0A; "FF" parses
        // to 255, and byteValue wraps it to -1.
        int l = hex.length() / 2;
        byte[] data = new byte[l];
        int i;
        for (i = 0; i < l; i++) {
            data[i] = Integer.valueOf(hex.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return data;
    }

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public String bytesToHex(byte[] bytes) {
        String hex = "";
        // Null or empty input gives an empty string rather than throwing.
        if ((bytes != null) && (bytes.length > 0)) {
            StringBuffer buf = new StringBuffer(bytes.length * 2);
            int i;
            for (i = 0; i < bytes.length; i++) {
                appendHexByte(buf, bytes[i]);
            }
            hex = buf.toString();
        }
        return hex;
    }

    private void appendHexByte(StringBuffer buf, byte b) {
        // Masking after the shift drops the sign extension: for byte -1 both nibbles become 15,
        // giving "FF".
        buf.append(hexArray[(b >> 4) & 0xF]).append(hexArray[b & 0xF]);
    }
}
