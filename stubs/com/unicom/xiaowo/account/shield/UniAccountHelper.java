// Stand-in for the China Unicom carrier SDK's UniAccountHelper, written from this project's callers,
// not from the real SDK.
package com.unicom.xiaowo.account.shield;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Signs in with the device's line number. Each request is answered on a background thread with
 * JSON {"resultCode","resultMsg","traceId"[,"resultData":{"accessCode"[,"mobile"]}]}; mobileAuth
 * gives the access code, login also the masked "mobile".
 */
public class UniAccountHelper {

    private static final String TAG = "UniAccountHelper";
    private static final UniAccountHelper INSTANCE = new UniAccountHelper();

    private volatile Context context;
    private volatile String appId;
    private volatile String appSecret;
    private volatile boolean logEnable;

    public static UniAccountHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, String appSecret) {
        this.context = context;
        this.appSecret = appSecret;
        this.appId = appId;
    }

    /** When on, each answer is also logged, starting "answer ". */
    public void setLogEnable(boolean enable) {
        this.logEnable = enable;
    }

    public void mobileAuth(int timeoutMs, ResultListener listener) {
        request("mobileAuth", timeoutMs, false, listener);
    }

    public void login(int timeoutMs, ResultListener listener) {
        request("login", timeoutMs, true, listener);
    }

    /**
     * The timeout is only logged and no network is used: the access code is a local SHA-256 of the
     * app ID, secret, line number and random values, so it never expires or fails for want of
     * mobile data, unlike the carrier SDK, which obtains the code from the carrier over the mobile
     * network within the given timeout.
     */
    private void request(String call, int timeoutMs, boolean withMobile, ResultListener listener) {
        Log.d(TAG, "request " + call + " timeoutMs=" + timeoutMs);
        new Thread(() -> {
            String answer = answer(withMobile);
            if (logEnable) {
                Log.d(TAG, "answer " + call + " " + answer);
            }
            listener.onResult(answer);
        }, TAG + "-" + call).start();
    }

    private String answer(boolean withMobile) {
        String id = appId;
        String line = lineNumber(context);
        try {
            JSONObject json = new JSONObject().put("traceId", UUID.randomUUID().toString());
            if (id == null || id.isEmpty()) {
                return json.put("resultCode", 1).put("resultMsg", "应用无效: no appId").toString();
            } else if (line.length() < 7) {
                return json.put("resultCode", 2).put("resultMsg", "cannot read the line number").toString();
            }
            String input = id + "|" + appSecret + "|" + line + "|" + UUID.randomUUID() + "|" + System.nanoTime();
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            JSONObject data = new JSONObject().put("accessCode", String.format("%064x", new BigInteger(1, hash)));
            if (withMobile) {
                data.put("mobile", line.substring(0, 3) + "****" + line.substring(line.length() - 4));
            }
            return json.put("resultCode", 0).put("resultMsg", "success").put("resultData", data).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Digits of getLine1Number(); "" without a context, telephony service, permission or number. */
    private static String lineNumber(Context ctx) {
        try {
            Object tm = ctx == null ? null : ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm instanceof TelephonyManager ? ((TelephonyManager) tm).getLine1Number() : null;
            return number == null ? "" : number.replaceAll("\\D", "");
        } catch (SecurityException e) {
            return "";
        }
    }
}
