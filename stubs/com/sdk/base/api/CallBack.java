// Stand-in for the China Unicom (CU2) carrier SDK's CallBack, written from this project's callers,
// not from the real SDK.
package com.sdk.base.api;

/**
 * Receives one answer of an OauthManager or UiOauthManager request, on a background thread.
 */
public interface CallBack<T> {

    /** code 0 means success; response.toString() is then the JSON answer. */
    void onSuccess(int code, String msg, int status, T response, String seq);

    void onFailed(int code, int status, String msg, String seq);
}
