// Stand-in for the China Mobile one-tap login SDK, written from this project's callers
// (CmSdkFactory); it is not the real SDK.
package com.cmic.sso.sdk.auth;

/**
 * The one answer to a request of SsoClient: code OK with the values the request asked for, or an
 * ERR_* code with its message and null values.
 */
public interface SsoListener {

    int OK = 0;
    int ERR_CONFIG = 101;
    int ERR_NO_NUMBER = 102;
    int ERR_CANCELLED = 103;
    int ERR_NO_PAGE = 104;

    void onAnswer(int code, String message, String token, String maskedNumber, String authType);
}
