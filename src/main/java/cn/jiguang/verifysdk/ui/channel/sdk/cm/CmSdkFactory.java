package cn.jiguang.verifysdk.ui.channel.sdk.cm;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.jiguang.verifysdk.core.auth.AuthCallback;
import cn.jiguang.verifysdk.core.auth.AuthChannel;
import cn.jiguang.verifysdk.http.AndroidUtils;
import cn.jiguang.verifysdk.http.Logger;

import com.cmic.sso.sdk.activity.LoginAuthActivity;
import com.cmic.sso.sdk.auth.SsoClient;
import com.cmic.sso.sdk.auth.SsoListener;

import org.json.JSONObject;

/**
 * 移动认证 (CM): the channel over the China Mobile SSO SDK (com.cmic.sso.sdk).
 */
public class CmSdkFactory {

    private static final String TAG = "CmSdkFactory";

    /**
     * Returns null without a context; the SDK needs one to read the SIM and start its page.
     */
    public static AuthChannel createChannel(Context context) {
        // Builds a new channel on every call, with no caching.
        return null == context ? null : new CmChannel(context);
    }

    private static class CmChannel extends AuthChannel {

        private final Context appContext;
        private final SsoClient client;
        /**
         * Volatile so a request on another thread sees the latest initConfig values.
         */
        private volatile String appId;
        private volatile String appKey;
        private volatile int timeout;

        CmChannel(Context context) {
            client = new SsoClient(context);
            // Falls back to the given context when it has no application context.
            appContext = null != context.getApplicationContext() ? context.getApplicationContext() : context;
        }

        /**
         * The timeout is only kept: the SDK has none of its own, and the helpers time the call.
         */
        @Override
        public void initConfig(String appId, String appKey, int timeout, Bundle configProperties) {
            this.appId = appId;
            this.appKey = appKey;
            this.timeout = timeout;
        }

        @Override
        public void updateConfig(String appId, String appKey, int timeout, Bundle configProperties) {
            initConfig(appId, appKey, timeout, configProperties);
        }

        @Override
        public void getToken(AuthCallback callback) {
            Logger.debug(TAG, "getToken appId: " + appId);
            // The id and key are read at call time, so an updateConfig before this call takes
            // effect.
            client.fetchToken(appId, appKey, new Answer(callback, 2000, 2001));
        }

        @Override
        public void preGetPhoneInfo(AuthCallback callback) {
            Logger.debug(TAG, "preGetPhoneInfo appId: " + appId);
            client.prefetchNumber(appId, appKey, new Answer(callback, 7000, 7001));
        }

        /**
         * The SDK opens its own auth page; the answer comes when the user taps login (6000) or
         * goes back (6002), or at once on a refusal (6001).
         */
        @Override
        public void loginAuth(AuthCallback callback) {
            Logger.debug(TAG, "loginAuth appId: " + appId);
            client.openAuthPage(appId, appKey, new Answer(callback, 6000, 6001));
        }

        @Override
        public String getChannelType() {
            return CHANNEL_CM;
        }

        @Override
        public Object dispatchOption(int what, Object arg) {
            switch (what) {
                case KEY_CLEAR_CACHE:
                    client.clearPrefetch();
                    return null;
                case KEY_DEVICE_INFO:
                    // A Context arg is used when given; any other arg falls back to appContext.
                    return deviceInfo(arg instanceof Context ? (Context) arg : appContext);
                case CHECK_AVAILABLE:
                    return AndroidUtils.hasActivity(arg instanceof Context ? (Context) arg : appContext,
                            LoginAuthActivity.class);
                case OPEN_AUTH:
                    // True only for the SDK's own LoginAuthActivity.
                    return arg instanceof LoginAuthActivity;
                case CLOSE_AUTH:
                    client.closeAuthPage();
                    return null;
                case OPTION_LOG_ENABLE:
                    // A null or non-Boolean arg turns debug logging off.
                    SsoClient.setDebug(Boolean.TRUE.equals(arg));
                    return null;
                default:
                    return super.dispatchOption(what, arg);
            }
        }

        /**
         * operatorType from the SIM's MCC+MNC: "1" CM, "2" CU, "3" CT, "0" otherwise.
         */
        private static JSONObject deviceInfo(Context context) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // With no TelephonyManager, op stays null and the type ends up "0".
                String op = null == tm ? null : AndroidUtils.getOperatorByImsi(tm.getSimOperator());
                // For example, a SIM that getOperatorByImsi maps to "CT" gives "3".
                String type = "CM".equals(op) ? "1" : "CU".equals(op) ? "2" : "CT".equals(op) ? "3" : "0";
                return new JSONObject().put("operatorType", type);
            } catch (Throwable e) {
                Logger.warn(TAG, "cm device info failed: " + e);
                return null;
            }
        }
    }

    /**
     * Turns one SDK answer into one AuthCallback: success code with status 0, the token or
     * masked number and "cm_authtype" in extra; a cancelled login 6002; else the fail code with
     * the SDK's code as status. May run on any thread.
     */
    private static class Answer implements SsoListener {
        private final AuthCallback callback;
        private final int successCode;
        private final int failCode;

        Answer(AuthCallback callback, int successCode, int failCode) {
            this.callback = callback;
            this.successCode = successCode;
            this.failCode = failCode;
        }

        @Override
        public void onAnswer(int code, String message, String token, String maskedNumber, String authType) {
            Logger.debug(TAG, "cm answer code: " + code + " msg: " + message);
            // Without a callback the answer is only logged.
            if (null == callback) {
                return;
            }
            Bundle extra = new Bundle();
            // The extra bundle is always passed, and stays empty when authType is empty.
            if (!TextUtils.isEmpty(authType)) {
                extra.putString("cm_authtype", authType);
            }
            // OK gives successCode. A cancel gives 6002 only on loginAuth (fail code 6001), so a
            // cancelled getToken still reports 2001.
            int result = OK == code ? successCode : ERR_CANCELLED == code && 6001 == failCode ? 6002 : failCode;
            // The token and masked number are passed on as the SDK gave them, and may be null.
            callback.onAuthResult(AuthChannel.CHANNEL_CM, null, result, null, code, message, token, maskedNumber, null, extra);
        }
    }
}
