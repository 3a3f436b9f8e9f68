// Stand-in for the China Mobile one-tap login SDK, written from this project's callers
// (CmSdkFactory); it is not the real SDK.
package com.cmic.sso.sdk.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * The SIM's line number, as read from TelephonyManager, with the helpers that turn it into a
 * masked number and a token.
 */
final class SimLine {

    private static final SecureRandom RANDOM = new SecureRandom();

    final String number;
    final String masked;

    private SimLine(String number) {
        this.number = number;
        this.masked = number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }

    /**
     * Returns null when no line number is readable: no TelephonyManager, no permission, or fewer
     * than 7 digits. A leading "+86" country code is dropped.
     */
    static SimLine read(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String raw = tm == null ? null : tm.getLine1Number();
            String digits = raw == null ? "" : raw.replaceAll("[^0-9]", "");
            if (digits.length() == 13 && digits.startsWith("86")) {
                digits = digits.substring(2);
            }
            return digits.length() < 7 ? null : new SimLine(digits);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Hex SHA-256 of appId, appKey, the line number and a fresh random nonce, so no two tokens
     * are equal.
     */
    String token(String appId, String appKey) {
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest((appId + "|" + appKey + "|" + number + "|" + hex(nonce)).getBytes("UTF-8"));
            return hex(hash);
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * "gateway" over mobile data, "wifi" over Wi-Fi, null when the network is unknown.
     */
    static String authType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return null;
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "gateway";
            }
            return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
