package cn.jiguang.verifysdk.ui.auth.carrier.ct3;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.verifysdk.carrier.auth.CarrierAuth;
import cn.jiguang.verifysdk.core.auth.AuthCallback;
import cn.jiguang.verifysdk.core.auth.AuthChannel;
import cn.jiguang.verifysdk.http.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 电信认证 (CT3): gets the access code through CarrierAuth over the mobile network.
 */
public class CtSdkAuth3 extends AuthChannel {

    /**
     * Every callback this channel makes is tagged with this type, whichever request it answers.
     */
    private static final String TAG = "CtSdkAuth3";
    private static final String CHANNEL_TYPE = CT_CHANNEL_ALT;

    private static AuthChannel instance;

    /**
     * CarrierAuth posts on the calling thread when mobile data is the active network, so requests
     * start here rather than on the caller's (often the main) thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Always the application context, taken in getChannel, so the static instance holds no
     * activity.
     */
    private final Context appContext;
    private String appId;
    private String appKey;

    private CtSdkAuth3(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * The first caller's context builds the only instance, and later contexts are ignored.
     */
    public static AuthChannel getChannel(Context context) {
        if (instance == null) {
            synchronized (CtSdkAuth3.class) {
                if (instance == null) {
                    instance = new CtSdkAuth3(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * The timeout is not used: CarrierAuth has its own, and the helpers time the call themselves.
     */
    @Override
    public void initConfig(String appId, String appKey, int timeout, Bundle configProperties) {
        this.appId = appId;
        this.appKey = appKey;
    }

    @Override
    public void updateConfig(String appId, String appKey, int timeout, Bundle configProperties) {
        initConfig(appId, appKey, timeout, configProperties);
    }

    @Override
    public void getToken(AuthCallback callback) {
        Logger.debug(TAG, "getToken appId: " + appId);
        // Each public call differs only in the code pair it reports: the success code, then the
        // fail code.
        request(2000, 2001, callback);
    }

    @Override
    public void preGetPhoneInfo(AuthCallback callback) {
        Logger.debug(TAG, "preGetPhoneInfo appId: " + appId);
        request(7000, 7001, callback);
    }

    /**
     * Same request as preGetPhoneInfo, answered with 6000 and 6001.
     */
    @Override
    public void loginAuth(AuthCallback callback) {
        Logger.debug(TAG, "loginAuth appId: " + appId);
        request(6000, 6001, callback);
    }

    @Override
    public String getChannelType() {
        return CHANNEL_TYPE;
    }

    /**
     * CarrierAuth has no masked number, so the mobile slot stays empty. Its redirect path may
     * answer more than once; only the first answer is passed on.
     */
    private void request(final int successCode, final int failCode, final AuthCallback callback) {
        // Copied before queueing, so a config update while the task waits does not change this
        // request.
        final String appId = this.appId;
        final String appKey = this.appKey;
        // One flag per request, so a late answer of an earlier request cannot block this one.
        final AtomicBoolean answered = new AtomicBoolean();
        // The single thread runs requests one at a time, in the order they were made.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    CarrierAuth auth = CarrierAuth.getInstance();
                    // Re-initialised on every request with the copied id and key.
                    auth.init(appContext, appId, appKey);
                    auth.getPhoneNumber(new cn.jiguang.verifysdk.carrier.auth.net.AuthCallback() {
                        @Override
                        public void onSuccess(int resultCode, String accessCode, String message, String operatorType) {
                            Logger.debug(TAG, "ct3 success: " + resultCode + " operator: " + operatorType);
                            if (answered.compareAndSet(false, true)) {
                                // The access code goes in the token slot, and the carrier's own
                                // result code is the status.
                                callback.onAuthResult(CHANNEL_TYPE, "", successCode, null, resultCode, message,
                                        accessCode, "", "", null);
                            }
                        }

                        @Override
                        public void onError(int resultCode, String message) {
                            Logger.warn(TAG, "ct3 failed: " + resultCode + " " + message);
                            if (answered.compareAndSet(false, true)) {
                                callback.onAuthResult(CHANNEL_TYPE, "", failCode, null, resultCode, message,
                                        "", "", "", null);
                            }
                        }
                    });
                } catch (Throwable e) {
                    // CarrierAuth threw, e.g. for a missing signKey; the flag drops it if it had answered.
                    Logger.warn(TAG, "ct3 request e: " + e);
                    if (answered.compareAndSet(false, true)) {
                        // Status -1 marks a throw rather than a carrier answer; the message is the
                        // exception text.
                        callback.onAuthResult(CHANNEL_TYPE, "", failCode, null, -1, e.toString(), "", "", "", null);
                    }
                }
            }
        });
    }
}
