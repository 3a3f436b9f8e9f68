package cn.jiguang.verifysdk.core.auth;

import android.os.Bundle;

/**
 * The one answer of a carrier channel: code is the SDK's result code (2000, 7000, 6000 ...),
 * status the carrier's own code, accessCode the carrier token and mobile the masked number.
 */
public interface AuthCallback {
    /**
     * resultData is the raw answer. extra holds channel-specific values and may be null.
     */
    void onAuthResult(String channel, String resultData, int code, String param, int status, String msg,
                      String accessCode, String mobile, String traceId, Bundle extra);
}
