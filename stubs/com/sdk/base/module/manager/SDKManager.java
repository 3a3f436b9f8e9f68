// Stand-in for the China Unicom (CU2) carrier SDK's SDKManager, written from this project's callers,
// not from the real SDK.
package com.sdk.base.module.manager;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sdk.base.api.CallBack;

import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Holds the app credentials and does the sign-in work for OauthManager and UiOauthManager.
 */
public class SDKManager {

    private static final String TAG = "CuccOauthStub";

    private static volatile Context context;
    private static volatile String appId;
    private static volatile String appSecret;

    public static void init(Context context, String appId, String appSecret) {
        SDKManager.context = context;
        SDKManager.appSecret = appSecret;
        SDKManager.appId = appId;
    }

    /**
     * Stand-in internal, not called by the project: logs "request <call>", then answers on a
     * background thread with onSuccess(0, "success", 0, {"accessCode"[,"fakeMobile"]}, seq) or
     * onFailed(1, status, msg, seq): 101006 when not initialised or the appId is empty, 101001
     * when no line number can be read.
     */
    public static void request(String call, int timeoutMs, boolean withMobile, boolean logAnswer,
            CallBack<Object> callBack) {
        Log.d(TAG, "request " + call + " timeoutMs=" + timeoutMs);
        new Thread(() -> {
            String seq = UUID.randomUUID().toString();
            String id = appId;
            String line = lineNumber(context);
            int status = id == null || id.isEmpty() ? 101006 : line.length() < 7 ? 101001 : 0;
            String answer = status == 101006 ? "应用无效: no appId"
                    : status == 101001 ? "cannot read the line number" : answer(id, line, withMobile);
            if (logAnswer) {
                Log.d(TAG, "answer " + call + " status=" + status + " " + answer + " seq=" + seq);
            }
            if (status == 0) {
                callBack.onSuccess(0, "success", 0, answer, seq);
            } else {
                callBack.onFailed(1, status, answer, seq);
            }
        }, TAG + "-" + call).start();
    }

    private static String answer(String id, String line, boolean withMobile) {
        try {
            String input = id + "|" + appSecret + "|" + line + "|" + UUID.randomUUID() + "|" + System.nanoTime();
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            JSONObject json = new JSONObject().put("accessCode", String.format("%064x", new BigInteger(1, hash)));
            if (withMobile) {
                json.put("fakeMobile", line.substring(0, 3) + "****" + line.substring(line.length() - 4));
            }
            return json.toString();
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
