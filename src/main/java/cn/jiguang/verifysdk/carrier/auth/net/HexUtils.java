/*
 * Turns bytes into lowercase hex, two characters per byte, and parses hex of either case back into
 * bytes.
 */
package cn.jiguang.verifysdk.carrier.auth.net;

/**
 * Bytes to lowercase hex text and back.
 */
public class HexUtils {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops sign extension: byte -1 (0xff) shifts to -1, and & 0x0f turns that
            // into 15, which is 'f'.
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0f];
            out[2 * i + 1] = DIGITS[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    /**
     * Accepts either case; throws IllegalArgumentException for an odd length or a non-hex digit.
     */
    public static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex.length());
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            // Character.digit returns -1 for a character that is not hex, so a bad digit in either
            // half rejects the pair.
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex digit at " + (2 * i));
            }
            // For example, "a5" gives high 10 and low 5, and (10 << 4) | 5 = 165, which is stored
            // as byte -91.
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }
}
