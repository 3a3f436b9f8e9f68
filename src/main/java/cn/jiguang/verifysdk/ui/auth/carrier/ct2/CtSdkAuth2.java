package cn.jiguang.verifysdk.ui.auth.carrier.ct2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.verifysdk.carrier.auth.net.HexUtils;
import cn.jiguang.verifysdk.carrier.ct.client.auth.net.SignUtils;
import cn.jiguang.verifysdk.core.auth.AuthCallback;
import cn.jiguang.verifysdk.core.auth.AuthChannel;
import cn.jiguang.verifysdk.http.Logger;

import com.ct.auth.communication.request.Request;
import com.ct.auth.transport.HttpPoster;
import com.ct.auth.transport.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电信认证 (CT2): asks the CT server for an access code over HttpPoster's pinned HTTPS.
 */
public class CtSdkAuth2 extends AuthChannel {

    private static final String TAG = "CtSdkAuth2";
    /**
     * Every answer of this channel carries this type.
     */
    private static final String CHANNEL_TYPE = CT_CHANNEL;

    /**
     * The CT access code endpoint. HttpPoster only speaks HTTPS with its pinned CA, so another
     * server must use a certificate under that CA.
     */
    public static String serverUrl = "https://open.e.189.cn/auth/accessCode";

    /**
     * One shared instance, so initConfig from any caller replaces appId and appKey for all
     * callers.
     */
    private static final AuthChannel INSTANCE = new CtSdkAuth2();

    /**
     * Both are null until initConfig runs. A null appKey then fails signing, and the call is
     * answered with its fail code.
     */
    private String appId;
    private String appKey;

    /**
     * The channel needs nothing from the context; the server is reached over any network.
     */
    public static AuthChannel getChannel(Context context) {
        return INSTANCE;
    }

    /**
     * The timeout is not used: HttpPoster has its own, and the helpers time the call themselves.
     */
    @Override
    public void initConfig(String appId, String appKey, int timeout, Bundle configProperties) {
        this.appId = appId;
        this.appKey = appKey;
    }

    @Override
    public void updateConfig(String appId, String appKey, int timeout, Bundle configProperties) {
        // Behaves the same as initConfig: both fields are replaced.
        initConfig(appId, appKey, timeout, configProperties);
    }

    @Override
    public void getToken(AuthCallback callback) {
        Logger.debug(TAG, "getToken appId: " + appId);
        // 2000 goes to AuthCallback on success and 2001 on failure.
        request(Request.Type.TOKEN, 2000, 2001, callback);
    }

    @Override
    public void preGetPhoneInfo(AuthCallback callback) {
        Logger.debug(TAG, "preGetPhoneInfo appId: " + appId);
        // 7000 on success and 7001 on failure.
        request(Request.Type.PRE_AUTH, 7000, 7001, callback);
    }

    /**
     * Same request as preGetPhoneInfo, answered with 6000 and 6001.
     */
    @Override
    public void loginAuth(AuthCallback callback) {
        Logger.debug(TAG, "loginAuth appId: " + appId);
        request(Request.Type.PRE_AUTH, 6000, 6001, callback);
    }

    @Override
    public String getChannelType() {
        return CHANNEL_TYPE;
    }

    /**
     * Sends one signed request; every outcome, the sign failure included, ends in exactly one
     * callback. HttpPoster calls onError when onSuccess throws, so a flag stops a second answer.
     */
    private void request(Request.Type type, final int successCode, final int failCode, final AuthCallback callback) {
        ResultCallback answer = new ResultCallback() {
            // Only read and written inside the synchronized answer.
            private boolean answered;

            /**
             * Success needs result 0 and a non-empty accessCode; anything else fails with the
             * server's result as status, or -1 when the body is not JSON.
             */
            @Override
            public void onSuccess(Object response) {
                // A null response becomes "null", which fails to parse and is answered with status
                // -1.
                String body = String.valueOf(response);
                try {
                    JSONObject json = new JSONObject(body);
                    // A missing result reads as -1, so such a body fails.
                    int result = json.optInt("result", -1);
                    String msg = json.optString("msg");
                    Logger.debug(TAG, "ct2 answer result: " + result + " msg: " + msg);
                    JSONObject data = json.optJSONObject("data");
                    // Without a data object the access code is empty, which fails the check below.
                    String accessCode = data == null ? "" : data.optString("accessCode");
                    if (result == 0 && !TextUtils.isEmpty(accessCode)) {
                        Bundle extra = new Bundle();
                        // optString puts "" under "ct2_gwAuth" when the server sends no gwAuth.
                        extra.putString("ct2_gwAuth", data.optString("gwAuth"));
                        answer(body, successCode, result, msg, accessCode, data.optString("number"), extra);
                    } else {
                        // A failure carries the server's own result as status, and no extra.
                        answer(body, failCode, result, msg, "", "", null);
                    }
                } catch (JSONException e) {
                    Logger.warn(TAG, "ct2 answer is not JSON: " + e.getMessage());
                    answer(body, failCode, -1, e.getMessage(), "", "", null);
                }
            }

            @Override
            public void onError(String error) {
                Logger.warn(TAG, "ct2 request failed: " + error);
                // Network errors have no body and use status -1.
                answer("", failCode, -1, error, "", "", null);
            }

            // synchronized, so when both onSuccess and onError arrive, only the first one answers.
            private synchronized void answer(String body, int code, int status, String msg, String accessCode,
                                             String mobile, Bundle extra) {
                if (!answered) {
                    answered = true;
                    // param is always null and traceId always "" for this channel.
                    callback.onAuthResult(CHANNEL_TYPE, body, code, null, status, msg, accessCode, mobile, "", extra);
                }
            }
        };
        // The request carries the current time in ms.
        Request request = new Request(type, appId, System.currentTimeMillis());
        try {
            // The 20-byte HmacSHA1 becomes a 40-character lowercase hex sign.
            request.setSign(HexUtils.toHex(SignUtils.sign(request.getSignContent(), appKey)));
        } catch (RuntimeException e) {
            // A missing or empty appKey cannot sign; the request is not sent.
            answer.onError("sign failed: " + e);
            return;
        }
        // Returns at once; the answer arrives later through HttpPoster's callback.
        HttpPoster.postJsonAsync(serverUrl, request, answer);
    }
}
