/*
 * Callback for an access-code request: success gives the code and token, failure gives nothing.
 */
package com.ct.auth;

public interface GetAccessCodeListener {
    void onGetAccessCodeSucc(String accessCode, String authToken);

    void onGetAccessCodeFail();
}
