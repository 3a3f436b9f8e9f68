/*
 * Receives the outcome of CarrierAuth.getPhoneNumber: an access code and operator type, or an
 * error code and message.
 */
package cn.jiguang.verifysdk.carrier.auth.net;

public interface AuthCallback {
    void onSuccess(int resultCode, String accessCode, String message,String operatorType);
    void onError(int resultCode, String message);
}
