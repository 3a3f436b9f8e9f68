/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, producing and accepting
 * Base64 text without line breaks. Both directions derive the IV the same way, from HashUtils.hash
 * of the salt, a colon and the key, so decrypt needs the same salt and key that encrypt used.
 */
package cn.jiguang.verifysdk.http;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    public static String encrypt(String str, String salt, String initKey) throws Exception {
        // A null key, or one that is not exactly 16 characters, gives null instead of an
        // exception; the 16 characters become the raw key bytes.
        if (initKey == null) {
            return null;
        }
        if (initKey.length() != 16) {
            return null;
        }
        byte[] raw = initKey.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is characters 8 through 23 of the lowercased hash text, 16 characters whose bytes
        // make the 16-byte IV. A hash shorter than 24 characters throws here, and encrypt lets
        // that exception reach the caller.
        String ivCode = HashUtils.hash(salt + ":" + initKey).toLowerCase().substring(8, 24);
        IvParameterSpec params = new IvParameterSpec(ivCode.getBytes());
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, params);
        byte[] encrypted = cipher.doFinal(str.getBytes());
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decrypt(String encrypted, String salt, String key) throws Exception {
        // Every failure here gives null: bad Base64, a wrong key, salt or padding, or a short
        // hash.
        try {
            if (key == null) {
                return null;
            }
            if (key.length() != 16) {
                return null;
            }
            byte[] raw = key.getBytes("ASCII");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            String ivCode = HashUtils.hash(salt + ":" + key).toLowerCase().substring(8, 24);
            IvParameterSpec params = new IvParameterSpec(ivCode.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, params);
            byte[] bs = Base64.decode(encrypted, Base64.NO_WRAP);
            try {
                byte[] original = cipher.doFinal(bs);
                return new String(original);
            } catch (Exception e) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
