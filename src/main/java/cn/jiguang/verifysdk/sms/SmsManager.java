package cn.jiguang.verifysdk.sms;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.verifysdk.api.RequestCallback;
import cn.jiguang.verifysdk.http.Logger;
import cn.jiguang.verifysdk.sms.action.SmsCodeAction.SmsCodeTask;
import cn.jiguang.verifysdk.sms.callback.SmsCodeListener;
import cn.jiguang.verifysdk.util.DeviceInfo;
import cn.jiguang.verifysdk.test.DataReporter;

/**
 * Process-wide entry point for sending SMS or voice verification codes; init must succeed before
 * any request is accepted.
 */
public class SmsManager {
    private static SmsManager instance;

    private Context appContext;

    /**
     * Shared by every task: the minimum gap between two requests for the same phone and type, in
     * milliseconds.
     */
    public static long timeoutMs = 30000;//default

    private boolean initialized;


    /**
     * SmsManager Instance, get from this method
     *
     * @return SmsManager Instance
     */
    public static SmsManager getInstance() {
        // Lazy creation without synchronization, so two threads calling this for the first time
        // could each build an instance.
        if (instance == null) {
            instance = new SmsManager();
        }
        return instance;
    }

    /**
     * Instantiates a new Sms manager.
     */
    private SmsManager() {
    }

    /**
     * Initialize SDK.
     *
     * @param context the context
     */
    public void init(Context context) {
        // A second init is ignored, so the first context's application context stays in use.
        if (initialized) {
            DataReporter.report(1007, "SMS已经初始化");
            return;
        }
        if (context == null) {
            Logger.error("SMSSDK", "context  == null ");
            return;
        }
        // The application context is kept so no activity is held past its lifetime.
        appContext = context.getApplicationContext();
        DeviceInfo.getInstance().init(context);
        DataReporter.report(1008, "SMS初始化成功");
        // Set last, so a null context leaves the manager uninitialized and requests keep failing
        // with 3001.
        initialized = true;
    }

    /**
     * setTimeout, default 30s, unit: ms
     *
     * @param time minimum interval between two requests for the same phone
     */
    public void setTimeout(long time) {
        timeoutMs = clampTimeout(time);
    }

    /**
     * Limit the timeout time
     *
     * @param time requested interval in ms
     * @return timeout
     */
    protected long clampTimeout(long time) {
        // Zero, negative and anything from 300000 ms up are replaced by 30000; for example 300000
        // becomes 30000 while 299999 is kept.
        if (time <= 0 || time >= 300 * 1000) {
            //default 30 sec
            time = 30 * 1000;
        }
        return time;
    }

    /**
     * Gets verification code.
     *
     * @param context the context
     * @param phone   the phone
     * @param signId  the sign id
     * @param tempId  the temp id
     * @param callback    the verification code callback
     */
    public void sendCode(Context context, String phone, String signId, String tempId, final RequestCallback<String> callback) {
        // Type 0 and language 0 select the text SMS path; success is reported to the caller as
        // code 3000 with the message id.
        startCodeTask(context, phone, signId, tempId, 0, 0, new SmsCodeListener() {
            @Override
            public void onSuccess(String msgId) {
                if (null != callback) {
                    callback.onResult(3000, msgId);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                if (null != callback) {
                    callback.onResult(code, message);
                }
            }

        });
    }


    /**
     * Validation runs on the calling thread; only the phone format, network and interval checks
     * run on the task thread.
     */
    private void startCodeTask(Context context, String phone, String signId, String tempId, int type, int language, SmsCodeListener listener) {
        if (!checkParams(phone, signId, tempId, listener)) return;
        SmsCodeTask task = new SmsCodeTask(context, phone, signId, tempId, type, language, listener);
        task.start();
    }

    private boolean checkParams(String phone, String signId, String tempId, SmsCodeListener listener) {
        // The listener is used here before its null check below, so the init and empty-phone
        // failures need a non-null listener.
        if (!initialized || appContext == null) {
            Logger.error("SMSSDK", "please init sdk");
            listener.onFailure(3001, "没有初始化");
            return false;
        }
        if (TextUtils.isEmpty(phone)) {
            Logger.error("SMSSDK", "phone is null");
            listener.onFailure(3002, "phone is null");//手机号为空 code:3002
            return false;
        }
        // With a null listener the request is dropped silently, since there is nowhere to report
        // the failure.
        if (listener == null) {
            Logger.error("SMSSDK", "smscodelistener is null");
            return false;
        }
        return true;
    }
}
