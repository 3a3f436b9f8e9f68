// Stand-in for the China Unicom (CU2) carrier SDK's OauthManager, written from this project's callers,
// not from the real SDK.
package com.sdk.mobile.manager.oauth.cucc;

import android.content.Context;

import com.sdk.base.api.CallBack;
import com.sdk.base.module.manager.SDKManager;

/**
 * Token requests; the work is done by SDKManager with the credentials given to SDKManager.init.
 */
public class OauthManager {

    private static final OauthManager INSTANCE = new OauthManager();

    private static volatile boolean useCache;
    private static volatile boolean debugHead;
    private static volatile String testHost;

    /** The singleton for a non-null context, else null. */
    public static OauthManager getInstance(Context context) {
        return context == null ? null : INSTANCE;
    }

    /** Stored only: every request computes a fresh code. */
    public static void setUseCache(boolean useCache) {
        OauthManager.useCache = useCache;
    }

    /** When on, each answer is also logged, starting "answer ". */
    public static void setDebugHead(boolean debugHead) {
        OauthManager.debugHead = debugHead;
    }

    /** Stored only: no network is used. */
    public static void setTestHost(String testHost) {
        OauthManager.testHost = testHost;
    }

    /** Stand-in internal (not used by the project), read by UiOauthManager. */
    public static boolean isDebugHead() {
        return debugHead;
    }

    /** Answers {"accessCode": ...} through onSuccess, or onFailed. */
    public void getAuthoriseCode(int timeoutMs, CallBack<Object> callBack) {
        SDKManager.request("getAuthoriseCode", timeoutMs, false, debugHead, callBack);
    }
}
