package cn.jiguang.verifysdk.http;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with an X.509 public key given in Base64.
 */
public class CryptoUtils {

    public static RSAPublicKey loadPublicKey(String base64Key) throws Exception {
        // Base64.DEFAULT tolerates line breaks. Malformed Base64 throws IllegalArgumentException.
        byte[] encoded = Base64.decode(base64Key, Base64.DEFAULT);
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * Base64 (no wrap) of the data encrypted with the key.
     */
    public static String rsaEncrypt(String data, RSAPublicKey key) throws Exception {
        // PKCS#1 padding caps the plaintext at the key size minus 11 bytes, which is 117 bytes for
        // a 1024-bit key. Longer data throws.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // NO_WRAP keeps line breaks out of the text.
        return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
