package cn.jiguang.verifysdk.carrier.ct.client.auth.net;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signatures: HmacSHA1 of the UTF-8 data, keyed with the UTF-8 key.
 */
public class SignUtils {

    private static final String ALGORITHM = "HmacSHA1";

    /**
     * Throws IllegalArgumentException for a null or empty key.
     */
    public static byte[] sign(String data, String key) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            // An empty key makes SecretKeySpec throw IllegalArgumentException. It is not caught
            // here, so callers must catch RuntimeException.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            // HmacSHA1 always yields 20 bytes, which is 40 hex characters.
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("sign failed", e);
        }
    }
}
