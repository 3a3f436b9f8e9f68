/*
 * AES helpers for the auth request. generateAesKey makes a 16-character key from a random UUID.
 * encrypt and decrypt build a cipher through CipherProxy from the stored transformation, a fixed
 * IV and the key string's bytes. Ciphertext travels as hex, so decrypt(encrypt(x, k), k) returns
 * x. Failures are only logged: the key comes back empty and the cipher methods return null.
 */
package cn.jiguang.verifysdk.carrier.auth.net;

import android.text.TextUtils;
import android.util.Base64;

import cn.jiguang.verifysdk.http.CipherProxy;
import cn.jiguang.verifysdk.http.Logger;

import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    /**
     * Cipher transformation name, decoded from Base64 once when the class loads and passed to
     * CipherProxy.createCipher.
     */
    private static final String transformation = new String(Base64.decode("QUVTL0NCQy9QS0NTNVBhZGRpbmc=", Base64.NO_WRAP));
    /**
     * The same IV is used for every call, which lets a reply encrypted with the request's key be
     * decrypted with only that key.
     */
    private static byte[] iv = "0000000000000000".getBytes();

    /*
     * 生成16位AES key
     * @return aes key
     * */
    public static String generateAesKey() {
        // A UUID string has 36 characters with four hyphens. Removing them leaves 32 hex
        // characters, and the first 16 are kept, e.g. "1b4e28ba-2fa1-11d2-883f-0016d3cca427" gives
        // "1b4e28ba2fa111d2".
        String key = "";
        try {
            key = UUID.randomUUID().toString();
            if (!TextUtils.isEmpty(key)) {
                key = key.replace("-", "");
                if (key.length() >= 16) {
                    key = key.substring(0, 16);
                }
            }
        } catch (Throwable t) {
            Logger.fatal("JVerificationInterface", "generateAesKey:" + t.getMessage());

        }
        return key;
    }

    public static String encrypt(String data, String aesKey) {
        String str = null;
        try {
            Object ivParameterSpec = CipherProxy.newIvParameterSpec(iv);
            // The key characters are ASCII hex, so 16 characters give 16 key bytes.
            SecretKeySpec key = new SecretKeySpec(aesKey.getBytes(), "AES");
            Object cipher = CipherProxy.createCipher(transformation);
            byte[] bytes = data.getBytes("utf-8");
            CipherProxy.initCipherWithParams(cipher, Cipher.ENCRYPT_MODE, key, ivParameterSpec);
            byte[] secretBytes = CipherProxy.cipherDoFinal(cipher, bytes);
            // Hex output can go straight into the form body, and decrypt reverses it with
            // HexUtils.fromHex.
            str = HexUtils.toHex(secretBytes);
        } catch (Throwable t) {
            Logger.fatal("JVerificationInterface", "encryptAesNew:" + t.getMessage());

        }
        return str;
    }

    public static String decrypt(String data, String aesKey) {
        String str = null;
        try {
            Object ivParameterSpec = CipherProxy.newIvParameterSpec(iv);
            SecretKeySpec key = new SecretKeySpec(aesKey.getBytes(), "AES");
            Object cipher = CipherProxy.createCipher(transformation);
            CipherProxy.initCipherWithParams(cipher, Cipher.DECRYPT_MODE, key, ivParameterSpec);
            // Non-hex input or a wrong key makes a step here throw, which is logged, and null is
            // returned.
            byte[] bytes = HexUtils.fromHex(data);
            byte[] doFinalBytes = CipherProxy.cipherDoFinal(cipher, bytes);
            str = new String(doFinalBytes);
        } catch (Throwable t) {
            Logger.fatal("JVerificationInterface", "decryptAesNew:" + t.getMessage());
        }
        return str;
    }

}
