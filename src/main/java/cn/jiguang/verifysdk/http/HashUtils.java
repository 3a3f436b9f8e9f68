package cn.jiguang.verifysdk.http;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * String checks and the MD5 digest the SDK keys its ciphers with.
 */
public class HashUtils {

    /**
     * Eleven digits: a 1, then one of 3 to 9, then nine more. Twelve digits, or a 2 as the second
     * digit, fail.
     */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isEmpty(String s) {
        return null == s || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        // trim drops characters up to the space, so whitespace-only text counts as blank.
        return null == s || s.trim().length() == 0;
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes, or null for a null input.
     */
    public static String hash(String s) {
        if (null == s) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // & 0xff avoids negative values and %02x pads, so the result is always 32
                // characters. ENGLISH keeps the digits ASCII.
                sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure also returns null, the same as a null input.
            return null;
        }
    }

    /**
     * Headers the connection computes itself.
     */
    public static boolean isReservedHeader(String name) {
        // Names match case-insensitively.
        return "Content-Length".equalsIgnoreCase(name) || "Host".equalsIgnoreCase(name)
                || "Connection".equalsIgnoreCase(name) || "Transfer-Encoding".equalsIgnoreCase(name);
    }

    /**
     * A mainland mobile number: 11 digits starting 13 to 19.
     */
    public static boolean isValidPhone(String phone) {
        return null != phone && PHONE.matcher(phone).matches();
    }
}
