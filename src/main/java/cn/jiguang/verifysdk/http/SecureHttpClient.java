/*
 * Sends an encrypted POST. Each call makes a random 16-character key, encrypts it with an RSA
 * public key loaded once at class load, encrypts a timestamp-prefixed body with AesCipher, and
 * sends the app key and encrypted key in a Basic Authorization header through HttpUtils.httpPost.
 * The reply is parsed as JSON with code and content fields, and the content is decrypted with the
 * same key on request. Failures come back as a code and text pair, not as exceptions.
 */
package cn.jiguang.verifysdk.http;

import android.util.Base64;
import android.util.Pair;

import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;

import org.json.JSONObject;

import cn.jiguang.verifysdk.request.ConfigManager;
import cn.jiguang.verifysdk.test.DataReporter;

public class SecureHttpClient {
    private HttpRequest request;

    /**
     * The request is kept and reused for every httpPost call, which overwrites the same-named
     * headers and raises both timeouts to 30000.
     */
    public SecureHttpClient(String url) {
        request = new HttpRequest(url);
        request.setConnectTimeout(15000);
        request.setUserAgent("Android-Verify-Code-V1");
        request.addHeader("Accept", "application/json");
    }

    /**
     * Each character is drawn uniformly from the 36 lowercase letters and digits; a length of zero
     * or less gives an empty string.
     */
    public static String randomString(int length) {
        String str = "abcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom sr = new SecureRandom();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int charIndex = sr.nextInt(str.length());
            builder.append(str.charAt(charIndex));
        }
        return builder.toString();
    }

    /**
     * Stays null if loading throws, since the static block swallows every Throwable.
     */
    private static RSAPublicKey publicKey;

    static {
        try {
            publicKey = CryptoUtils
                    .loadPublicKey("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC/e+IPocL+At/SjZUIYuvRdERu32+ndVnGnLdsah/7rdX3ylxj0/+174BaihwVVO7Q3RpDGQN9RK+4L0nKb7G5LZWZv5VjkzhM82DQm3zJH8wEWdzBq3CsF5VvNCzMecNBkBSDrVHxurUZtuP5AJeGzPcDNHZl6m5KOLf93buxLwIDAQAB");
        } catch (Throwable t) {
        }
    }

    public Pair<Integer, String> httpPost(String content, String appKey,
                                          boolean decrypt, final ConfigManager.ConfigListener listener) {
        try {
            DataReporter.report(5002, "获取配置body", content);
            Logger.trace("HttpSecure", "httpPost body:" + content + " ,appKey:" + appKey);
            String key = randomString(16);
            String encKey = CryptoUtils.rsaEncrypt(key, publicKey);
            // The current milliseconds in base 32, for example 1024 gives "100"; it is joined to
            // the content with no separator.
            String sign = Long.toString(System.currentTimeMillis(), 32);

            String cipherText = AesCipher.encrypt(sign + content, appKey, key);
            String info = appKey + ":" + encKey;
            request.addHeader("Authorization", "Basic "
                    + Base64.encodeToString(info.getBytes(), Base64.NO_WRAP));
            request.addHeader("Content-Length", String.valueOf(cipherText.getBytes().length));
            request.setConnectTimeout(30000);
            request.setReadTimeout(30000);
            HttpResponse response = HttpUtils.httpPost(request, cipherText, new HttpUtils.HttpCallback() {
                @Override
                public void onStart() {
                    if (null != listener) {
                        listener.onConfigStart();
                    }
                }

                @Override
                public void onFinish() {
                    if (null != listener) {
                        listener.onConfigEnd();
                    }
                }
            });


            // Either the HTTP status or a local code from HttpUtils, such as 3001 for a timeout.
            int code = response.getResponseCode();


            String contentBack = response.getResponseBody();
            Logger.trace("HttpSecure", "httpPost response code:" + code + " ,content:" + contentBack);
            try {
                // If the body is not JSON or has no integer code, the transport code and raw body
                // are returned unchanged; a missing content field gives an empty string.
                JSONObject resJson = new JSONObject(contentBack);
                code = resJson.getInt("code");
                contentBack = resJson.optString("content");
            } catch (Throwable e) {
                return new Pair<Integer, String>(code, contentBack);
            }
            String decryptContent = null;
            if (decrypt) {
                // The same random key that encrypted the request decrypts the reply.
                decryptContent = AesCipher.decrypt(contentBack, appKey, key);
            }
            // If decryption was not requested or returned null, the content is returned as
            // received.
            if (decryptContent != null) {
                return new Pair<Integer, String>(code, decryptContent);
            } else {
                return new Pair<Integer, String>(code, contentBack);
            }
        } catch (Exception e) {
            // Any Exception becomes code -1 with the exception text.
            return new Pair<Integer, String>(-1, e.toString());
        }

    }


}
