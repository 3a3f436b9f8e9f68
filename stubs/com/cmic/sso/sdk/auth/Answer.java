// Stand-in for the China Mobile one-tap login SDK, written from this project's callers
// (CmSdkFactory); it is not the real SDK.
package com.cmic.sso.sdk.auth;

import android.text.TextUtils;
import android.util.Log;

/**
 * Refusal checks, and answers to an SsoListener, logged under SsoClient.TAG while debug is on.
 */
final class Answer {

    private static final String[] MESSAGES = {"ok", "app id or app key is empty",
            "no SIM line number readable", "user cancelled the login", "auth page cannot start"};

    static volatile boolean debug;

    private Answer() {
    }

    // A refusal carries no token, number or auth type.
    static void send(String call, SsoListener listener, int code, String token, String masked, String authType) {
        String message = MESSAGES[code == SsoListener.OK ? 0 : code - 100];
        if (debug) {
            Log.d(SsoClient.TAG, "answer " + call + " code=" + code + " " + message + " token=" + token);
        }
        if (listener != null) {
            boolean ok = code == SsoListener.OK;
            listener.onAnswer(code, message, ok ? token : null, ok ? masked : null, ok ? authType : null);
        }
    }

    static boolean configured(String appId, String appKey) {
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey);
    }

    // ERR_CONFIG for an empty app id or key, ERR_NO_NUMBER without a readable line, else OK.
    static int check(String appId, String appKey, SimLine line) {
        return !configured(appId, appKey) ? SsoListener.ERR_CONFIG
                : line == null ? SsoListener.ERR_NO_NUMBER : SsoListener.OK;
    }
}
