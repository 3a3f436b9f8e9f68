/*
 * Encrypts a string with AES under a 16-character key and returns Base64 text without line breaks.
 * The cipher is created, initialised and run through CipherProxy, and every call uses the same
 * fixed IV literal.
 */
package cn.jiguang.verifysdk.http;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {

    /**
     * The transformation name is stored Base64-encoded and decoded once, when the class loads.
     */
    private static final String cipherTransform = new String(Base64.decode("QUVTL0NCQy9QS0NTNVBhZGRpbmc=", Base64.NO_WRAP));

    public static String encrypt(String str, String initKey) throws Throwable {
        // Keys that are null or not 16 characters long give null.
        if (initKey == null) {
            return null;
        }
        if (initKey.length() != 16) {
            return null;
        }
        byte[] raw = initKey.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Object cipher = CipherProxy.createCipher(cipherTransform);
        Object ivSpec = CipherProxy.newIvParameterSpec("irl203080506aPk&".getBytes());
        CipherProxy.initCipherWithParams(cipher, Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
        byte[] encrypted = CipherProxy.cipherDoFinal(cipher, str.getBytes());
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

}
