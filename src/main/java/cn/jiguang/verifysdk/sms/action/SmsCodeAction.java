/*
 * Requests an SMS or voice verification code for one phone number on a background thread and
 * reports the outcome through a listener. run checks the number, the network and a cooldown kept
 * in LongCache per phone and type against SmsManager.timeoutMs. getSmsCodeInfo then builds and
 * encrypts the JSON payload, and getCodeInfoWithUrl posts it and fills a CodeInfo from the reply.
 * dispatchResult turns that CodeInfo into onSuccess or onFailure. On failure it drops the cooldown
 * entry so the user can retry at once.
 */
package cn.jiguang.verifysdk.sms.action;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.verifysdk.http.AndroidUtils;
import cn.jiguang.verifysdk.http.CryptoUtils;
import cn.jiguang.verifysdk.http.HashUtils;
import cn.jiguang.verifysdk.http.HttpRequest;
import cn.jiguang.verifysdk.http.HttpResponse;
import cn.jiguang.verifysdk.http.HttpUtils;
import cn.jiguang.verifysdk.http.Logger;
import cn.jiguang.verifysdk.http.SecureHttpClient;
import cn.jiguang.verifysdk.sms.SmsManager;
import cn.jiguang.verifysdk.sms.callback.SmsCodeListener;
import cn.jiguang.verifysdk.sms.info.CodeInfo;
import cn.jiguang.verifysdk.sms.request.VerifyMsgIdRequest;
import cn.jiguang.verifysdk.util.AesEncrypt;
import cn.jiguang.verifysdk.util.DeviceInfo;
import cn.jiguang.verifysdk.util.LongCache;
import cn.jiguang.verifysdk.test.DataReporter;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsCodeAction {

    /**
     * Each task is started once by SmsManager. All its work, including every listener call, runs
     * on this worker thread rather than the caller's.
     */
    public static class SmsCodeTask extends Thread {
        private SmsCodeListener callback;
        private int type;
        private Context context;
        private String signId;
        private String tempId;
        private String phone;
        private int language;

        /**
         * Mutable and static, and getBaseUrl reads it when each request is built, so changing it
         * affects every task that starts afterwards.
         */
        public static String baseUrl = "https://sdk.sms.jpush.cn";

        public SmsCodeTask(Context context, String phone, String signId, String tempId, int type, int language, SmsCodeListener listener) {
            // Only the application context is kept. A null context throws here on the caller's
            // thread, before the task starts.
            this.context = context.getApplicationContext();
            this.callback = listener;
            this.phone = phone;
            this.tempId = tempId;
            this.signId = signId;
            this.type = type;
            this.language = language;
        }

        @Override
        public void run() {
            // The checks run from cheapest to costliest, and each one ends the task after a single
            // onFailure call. An invalid number gets 3002, the same code SmsManager uses for an
            // empty one.
            if (!HashUtils.isValidPhone(phone)) {
                callback.onFailure(3002, "手机号码无效");
                Log.e("SmsCodeAction", "phonenum is invalid");
                return;
            }

            if (!AndroidUtils.isNetworkConnected(context)) {
                callback.onFailure(2013, "无网络");
                Log.e("SmsCodeAction", "no network connected");
                return;
            }

            // A missing cache entry counts as time 0, so the first request for a phone and type
            // always passes. Example: timeoutMs 30000, last request at 100000 ms, now 120000 ms
            // gives 20000 < 30000, so the task fails with 3003 and "30s".
            Long timeCache = LongCache.getInstance().get(phone, type);
            long oldTime = 0;
            if (timeCache != null) {
                oldTime = timeCache;
            }
            if (System.currentTimeMillis() - oldTime < SmsManager.timeoutMs) {
                callback.onFailure(3003, "前后两次时间间隔不超过" + (SmsManager.timeoutMs / 1000) + "s");
                Log.e("SmsCodeAction", "please get code after " + (SmsManager.timeoutMs / 1000) + "s every time");
                return;
            }
            CodeInfo codeInfo = getSmsCodeInfo(phone, signId, tempId, type, language);
            Logger.trace("SmsCodeAction", "codeInfo:" + codeInfo);
            dispatchResult(context, codeInfo, callback);
        }

        /**
         * Returns the result of the HTTP step. Any Throwable, from encryption, JSON building or
         * the request itself, leaves codeInfo with 3004 and the exception text instead.
         */
        private static CodeInfo getSmsCodeInfo(String phone, String signId, String tempId, int type, int language) {
            Logger.trace("SmsCodeAction", "getSmsCodeInfo phone:" + phone + ",sign_id:" + signId + ",temp_id:" + tempId + ",type:" + type + ",language:" + language);
            CodeInfo codeInfo = new CodeInfo();
            codeInfo.setPhone(phone);
            codeInfo.setType(type);
            try {
                // A fresh 16-character AES key is made for each request, and the server receives
                // it only in its RSA-encrypted form, through the Authorization header.
                String aesKey = SecureHttpClient.randomString(16);
                String encryptedAesKey = CryptoUtils.rsaEncrypt(aesKey, CryptoUtils.loadPublicKey("MIGfMA0GCSwKXFh1WLYHAMXVT1CLTCBAoDKOpNOozuF2T20umUyyBOmPgJiJTKu0RquoifKaZp8UIIQNzomMAo+p+U/1Ck+alo7mEvXRQDcdFemm14bwIzGTfQLeqBO7cOEe7o6AGAIaWD+HU/QrNdCAa2OsjFzaXIIthMm/ZBX6J4LZAIdi2DfkaMW5vWOoNsnuTPpzRKYRUvcdUtKOMAKY"));

                JSONObject object = new JSONObject();
                object.put("mobile", phone);
                JSONObject extra = DeviceInfo.getInstance().toJson();
                // The uid is stored in codeInfo even when it is 0, because dispatchResult uses it
                // to decide whether to send the msgid report. It goes into extra only when it is
                // non-zero.
                long uid = JCoreInterface.getUid();
                codeInfo.setUid(uid);
                Logger.trace("SmsCodeAction","uid = " + uid);
                if(uid != 0) {
                    extra.put("uid", uid);
                }
                object.put("extra", extra);
                String base = getBaseUrl();
                // unknown types fall back to the sms code endpoint
                String postUrl = base + "/v3/sms/android/sms_code/";
                // Type 0 (SMS) sends the template and signature ids, and type 1 (voice) sends the
                // language instead. SmsManager.sendCode always passes type 0.
                if (type == 0) {
                    object.put("temp_id", tempId);
                    object.put("sign_id", signId);
                } else if (type == 1) {
                    postUrl = base + "/v3/sms/android/voice_code/";
                    object.put("voice_lang", language);
                } else {
                    Logger.config("SmsCodeAction", "unknow type :" + type);
                }
                // The current time in base 32 is prepended to the JSON text with no separator, and
                // the whole string is then AES-encrypted with the per-request key.
                String body = Long.toString(System.currentTimeMillis(), 32) + object.toString();
                String encryptedBody = AesEncrypt.encrypt(body, aesKey);

                Logger.trace("SmsCodeAction", "body:" + body);
                Logger.trace("SmsCodeAction", "body_ser:" + encryptedBody);

                DataReporter.report(8001, "SMS：body请求体", body);
                // The cooldown timestamp is set just before the network call. Tasks that start
                // after this point are held off until dispatchResult keeps the entry on success or
                // removes it on failure.
                LongCache.getInstance().put(phone, type, System.currentTimeMillis());
                return getCodeInfoWithUrl(codeInfo, postUrl, encryptedAesKey, encryptedBody);
            } catch (Throwable e) {
                e.printStackTrace();
                codeInfo.setCode(3004);
                codeInfo.setDesc("其它未知错误:" + e);
            }
            return codeInfo;
        }

        private static String getBaseUrl() {
            return baseUrl;
        }

        /**
         * Mutates and returns the same codeInfo. Only JSONException is caught here, so other
         * exceptions from the request go up to getSmsCodeInfo's catch, which also yields 3004.
         */
        private static CodeInfo getCodeInfoWithUrl(CodeInfo codeInfo, String url, String encryptedAesKey, String body) {
            HttpRequest request = null;
            try {

                Logger.trace("SmsCodeAction", "getCodeInfoWithUrl :" + url);
                request = new HttpRequest(url);
                // Only the connect timeout is set here.
                request.setConnectTimeout(15000);
                setHeaders(request, encryptedAesKey, body);
                DataReporter.report(8002, "SMS：body请求体加密后", body);
                DataReporter.report(8003, "SMS：aes_secret", encryptedAesKey);
                DataReporter.report(8004, "SMS：url", url);
                HttpResponse response = HttpUtils.httpPost(request, body, null);
                Logger.trace("SmsCodeAction", "response = " + response.toString());
                DataReporter.report(8005, "SMS：response", response);

                int responseCode = response.getResponseCode();
                // Both 200 and 401 bodies are parsed as JSON. A non-empty uuid means success
                // (2000), and any other body gives 3004.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    String content = response.getResponseBody();
                    JSONObject object = new JSONObject(content);
                    String uuid = object.optString("uuid");
                    if (!TextUtils.isEmpty(uuid)) {
                        codeInfo.setCode(2000);
                        codeInfo.setUuid(uuid);
                    } else {
                        // The error object wins over the top-level fields. Example:
                        // {"error":{"code":12,"message":"x"}} gives code 3004 and desc "12:x".
                        // Without it, {"code":7,"content":"y"} gives "7:y".
                        JSONObject errorObject = object.optJSONObject("error");
                        if (errorObject != null) {
                            int code = errorObject.optInt("code", 3004);
                            String message = errorObject.optString("message", "获取失败");
                            String desc = code + ":" + message;
                            codeInfo.setCode(3004);
                            codeInfo.setDesc(desc);
                        } else {
                            int code = object.optInt("code", 3004);
                            String message = object.optString("content", "获取失败");
                            String desc = code + ":" + message;
                            codeInfo.setCode(3004);
                            codeInfo.setDesc(desc);
                        }
                    }
                } else {
                    String desc = response.getResponseBody();
                    int code;
                    // The listed values map to 2013 with the raw body as desc. Any other value
                    // maps to 3004 with the value prefixed, e.g. 500 gives "500:<body>".
                    switch (responseCode) {
                        case 2998:
                        case 3001:
                        case 3003:
                        case 3004:
                            code = 2013;
                            break;
                        default:
                            code = 3004;
                            desc = responseCode + ":" + desc;
                            break;
                    }
                    codeInfo.setCode(code);
                    codeInfo.setDesc(desc);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                codeInfo.setCode(3004);
                codeInfo.setDesc("数据解析失败:" + e);
            }

            return codeInfo;
        }

        /**
         * Credentials are "appKey:encryptedAesKey", Base64-encoded with the URL-safe alphabet.
         */
        private static void setHeaders(HttpRequest request, String encryptedAesKey, String body) {
            request.setUserAgent("Android-Sms-Code-V1");
            String appKey = JCoreInterface.getAppKey();
            String credentials = appKey + ":" + encryptedAesKey;
            // NO_WRAP keeps the header value free of line breaks.
            request.addHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
            // The length counts bytes in the platform default charset, not characters, so
            // multi-byte text is counted fully.
            request.addHeader("Content-Length", String.valueOf(body.getBytes().length));
        }

        /**
         * On success, a result with uid <= 0 first sends a msgid report with a timestamp in
         * seconds, then calls onSuccess with the uuid. On failure, it clears the cooldown entry
         * before calling onFailure.
         */
        private static void dispatchResult(Context context, CodeInfo codeInfo, SmsCodeListener listener) {
            DataReporter.report(0, "response codeInfo", codeInfo);
            if (codeInfo.getCode() == 2000) {
                if (codeInfo.getUid() <= 0) {
                    VerifyMsgIdRequest requestEntity = new VerifyMsgIdRequest(System.currentTimeMillis() / 1000);
                    requestEntity.setMsgId(codeInfo.getUuid());
                    requestEntity.report(context);
                }
                listener.onSuccess(codeInfo.getUuid());
            } else {
                //请求失败，恢复间隔时间
                if (codeInfo.getPhone() != null && LongCache.getInstance().contains(codeInfo.getPhone(), codeInfo.getType())) {
                    LongCache.getInstance().remove(codeInfo.getPhone(), codeInfo.getType());
                }
                listener.onFailure(codeInfo.getCode(), codeInfo.getDesc());
            }
        }

    }


}
