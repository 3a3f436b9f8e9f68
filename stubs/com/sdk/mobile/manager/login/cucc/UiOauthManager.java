// Stand-in for the China Unicom (CU2) carrier SDK's UiOauthManager, written from this project's callers,
// not from the real SDK.
package com.sdk.mobile.manager.login.cucc;

import android.content.Context;

import com.sdk.base.api.CallBack;
import com.sdk.base.module.manager.SDKManager;
import com.sdk.mobile.manager.oauth.cucc.OauthManager;

/**
 * Login requests; the work is done by SDKManager with the credentials given to SDKManager.init.
 */
public class UiOauthManager {

    private static final UiOauthManager INSTANCE = new UiOauthManager();

    /** The singleton; the context comes from SDKManager.init. */
    public static UiOauthManager getInstance(Context context) {
        return INSTANCE;
    }

    /** Answers {"accessCode": ..., "fakeMobile": "188****8888"} through onSuccess, or onFailed. */
    public void login(int timeoutMs, CallBack<Object> callBack) {
        SDKManager.request("login", timeoutMs, true, OauthManager.isDebugHead(), callBack);
    }
}
