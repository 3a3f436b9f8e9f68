/*
 * Starts carrier verification requests and turns the carrier results into callback codes. getToken
 * builds a VerifyCall bound to a handler on a dedicated thread and rejects the call on failed
 * preconditions, an unsupported network or a request already in flight. Otherwise it schedules a
 * 2005 timeout message and runs VerifyTask on singleThreadExecutor, bounded by the timeout.
 * requestVerify applies the server config and dispatchToOperator hands the call to the CT, CM or
 * CU helper. Result codes posted to the call's handler reach ResultHandler, which sets the
 * message, encrypts the token on 2000, and forwards the call to mainHandler as what 11. The class
 * also stores UI configs and registers lifecycle callbacks once.
 */
package cn.jiguang.verifysdk.auth;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.RequestCallback;
import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.http.AesEncryptor;
import cn.jiguang.verifysdk.http.AndroidUtils;
import cn.jiguang.verifysdk.http.HashUtils;
import cn.jiguang.verifysdk.http.Logger;
import cn.jiguang.verifysdk.http.OperatorUtils;
import cn.jiguang.verifysdk.impl.VerifyInterface;
import cn.jiguang.verifysdk.listener.EventListener;
import cn.jiguang.verifysdk.request.ConfigManager;
import cn.jiguang.verifysdk.request.LocalStore;
import cn.jiguang.verifysdk.request.ServerConfig;
import cn.jiguang.verifysdk.request.TokenRequest;
import cn.jiguang.verifysdk.request.VerifyCall;
import cn.jiguang.verifysdk.test.DataReporter;
import cn.jiguang.verifysdk.ui.AuthHelper;
import cn.jiguang.verifysdk.ui.AuthHelperManager;
import cn.jiguang.verifysdk.ui.AuthPageEventSender;
import cn.jiguang.verifysdk.ui.CmAuthHelper;
import cn.jiguang.verifysdk.ui.CtAuthHelper;
import cn.jiguang.verifysdk.ui.CuAuthHelper;
import cn.jiguang.verifysdk.ui.LoginViewInspector;
import cn.jiguang.verifysdk.ui.OrientationCallbacks;
import cn.jiguang.verifysdk.ui.UiConfigHolder;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * Requests carrier verify tokens and forwards the results.
 */
public class VerifyTokenManager extends VerifyInterface {

    /**
     * Holds the portrait and landscape configs; setUiConfig stores portrait only with a null
     * landscape, and releaseUiConfig clears by creation time.
     */
    private UiConfigHolder uiConfigStore = new UiConfigHolder();

    /**
     * The constant instance.
     */
    private static volatile VerifyTokenManager instance;

    /**
     * Returns the singleton instance.
     *
     * @return the instance
     */
    public static VerifyTokenManager getInstance() {
        // Double-checked locking; the volatile field makes the constructed instance visible to
        // threads that skip the lock.
        if (instance == null) {
            synchronized (VerifyTokenManager.class) {
                if (instance == null) {
                    instance = new VerifyTokenManager();
                }
            }
        }
        return instance;
    }

    /**
     * Starts true and registerLifecycleCallbacks sets it to false after a successful registration, so the
     * lifecycle and component callbacks are registered at most once per process unless
     * registration throws.
     */
    private static boolean lifecycleRegistrationPending = true;

    /**
     * Set true just before the request is dispatched and cleared by the wrapped listener or by
     * getToken's catch; while true, another getToken is answered with 2008.
     */
    private boolean requesting = false;

    private VerifyTokenManager() {
    }

    /**
     * Checks that the carrier SDKs are configured; reports and calls back on failure.
     *
     * @param callback the callback
     * @param request  the request to report on failure
     * @return result
     */
    @Override
    public boolean canPreLogin(final EventListener callback, TokenRequest request) {
        int errorCode = 0;
        String errorMsg = "";
        boolean support = true;
        // Carriers are checked in the order CT, CU, CM, and only the first one that fails is
        // reported, as 2004, 2005 or 2006. The caller always sees 2002 "sdk init failed".
        if (!CtAuthHelper.isAvailable(appContext)) {
            support = false;
            errorCode = 2002;
            errorMsg = "sdk init failed";
            DataReporter.report(2004, "电信AndroidManifest.xml配置没有配置好");
        } else if (!CuAuthHelper.isAvailable(appContext)) {
            support = false;
            errorCode = 2002;
            errorMsg = "sdk init failed";
            DataReporter.report(2005, "联通AndroidManifest.xml配置没有配置好");
        } else if (!CmAuthHelper.checkAvailable(appContext)) {
            support = false;
            errorCode = 2002;
            errorMsg = "sdk init failed";
            DataReporter.report(2006, "移动AndroidManifest.xml配置没有配置好");
        }

        if (!support) {
            // Without a context or request the report is skipped, but the callback still fires.
            if (null != appContext && null != request) {
                request.code = errorCode;
                request.message = errorMsg;
                request.markEnd();
                request.report(appContext);
            }
            callback.onResult(errorCode, errorMsg);
        }
        return support;
    }

    @Override
    protected boolean canLogin(VerifyCall session) {
        // When applyConfig fails this returns false without sending anything here; only the
        // unsupported case below sends 4033.
        if (!ConfigManager.getInstance().applyConfig(true, "logintoken_info", session)) {
            return false;
        }
        if (!session.config.isSupported("logintoken_info")) {
            session.msg = "appkey is not support login";
            session.sendMessage(4033);
            return false;
        }
        return true;
    }

    @Override
    protected boolean isAuthPageShowing() {
        return LoginViewInspector.loginShowing.get();
    }

    @Override
    protected void clearAuthPageEventListener(boolean running) {
        AuthPageEventSender.clearListener(running);
    }

    @Override
    protected void setAuthPageEventListener(final AuthPageEventListener listener) {
        AuthPageEventSender.setListener(listener);
    }

    @Override
    public void releaseUiConfig(long createTime) {
        uiConfigStore.release(createTime);
    }

    public void setUiConfig(JVerifyUIConfig portraitConfig) {
        uiConfigStore.setConfigs(portraitConfig, null);
    }

    public void setUiConfigs(JVerifyUIConfig portraitConfig, JVerifyUIConfig landscapeConfig) {
        uiConfigStore.setConfigs(portraitConfig, landscapeConfig);
    }

    public JVerifyUIConfig getUiConfig(int orientation) {
        return uiConfigStore.getConfig(orientation);
    }

    @Override
    public void registerLifecycleCallbacks(final Context context) {
        try {
            // Registration needs API 14+ and an Application context; other contexts leave the flag
            // pending, so a later call with the Application can still register.
            if (lifecycleRegistrationPending && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && context instanceof Application) {
                String currentProcessName = AndroidUtils.getCurProcessName(context);
                String packageName = context.getPackageName();
                int orientation = context.getResources().getConfiguration().orientation;
                // Inspector and component callbacks both start from the current orientation, and
                // the inspector is added as a listener of the callbacks object.
                LoginViewInspector inspector = new LoginViewInspector(orientation);
                OrientationCallbacks callbacks = new OrientationCallbacks(orientation);
                callbacks.addListener(inspector);

                ((Application) context).registerActivityLifecycleCallbacks(inspector);
                context.registerComponentCallbacks(callbacks);

                // Cleared only after both registrations return; any throwable sets it back to true
                // so the next call tries again.
                lifecycleRegistrationPending = false;
                Logger.trace("UIVerifySDK", "registerActivityLifecycleCallbacks in main process,"
                        + "packageName:" + packageName + ",currentProcessName:" + currentProcessName);
            }
        } catch (Throwable e) {
            Logger.warn("UIVerifySDK", "registerActivityLifecycleCallbacks failed:" + e);
            lifecycleRegistrationPending = true;
        }
    }

    @Override
    public void closeAuthPage(boolean needCloseAnim, RequestCallback<String> listener) {
        // Before local init completes the call is ignored; afterwards the helper is chosen by the
        // current network operator.
        if (!localInitDone.get()) {
            return;
        }
        String operator = OperatorUtils.getOperator(appContext);
        AuthHelper authHelper = AuthHelperManager.getHelperByChannel(appContext, operator);
        if (null != authHelper) {
            authHelper.closeAuthPage(needCloseAnim, listener);
        }
    }

    /**
     * request login token with timeout.
     *
     * @param context the context
     * @param timeout the timeout
     * @param callback  the callback
     */
    @Override
    public void getToken(final Context context, int timeout, final EventListener callback) {
        try {
            timeout = sanitizeTimeout(timeout);
            // Reuses one handler across calls and rebuilds it when its thread has died.
            Handler handler = createHandler();

            final VerifyCall call = new VerifyCall(context, handler, VerifyCall.RequestType.GetToken, System.currentTimeMillis() / 1000, timeout);
            call.request = new TokenRequest(call.type, call.authStart, call.startTime, call.duration);
            call.request.markStart();

            // A failed precondition returns here before the requesting flag is touched.
            if (!checkPreconditions(context, callback, call.request)) {
                return;
            }

            if (!checkVerifyEnable(context, false)) {
                int code = 2016;
                String msg = "network type not supported";
                TokenRequest request = call.request;
                if (null != context && null != request) {
                    request.code = code;
                    request.message = msg;
                    request.markEnd();
                    request.report(context);
                }

                if (null != callback) {
                    callback.onResult(code, msg);
                }
                return;
            }

            // Checked after the precondition and network tests, so those failures never count as
            // an in-flight request; the rejected call is still reported.
            if (requesting) {
                call.request.code = 2008;
                call.request.message = "Token requesting, please try again later";
                callback.onResult(call.request.code, call.request.message);
                call.request.report(context);
                return;
            }

            requestType = "verify_info";
            requesting = true;

            // The wrapper clears requesting before forwarding, so the next getToken is accepted as
            // soon as a result for this call is delivered.
            call.setListener(new VerifyListener() {
                @Override
                public void onResult(int code, String token, String operator) {
                    requesting = false;
                    callback.onResult(code, token, operator);
                }
            });

            final int timeoutMs = timeout;
            // The same timeout value is used both as the message delay and as the future's wait,
            // so the 2005 message is what answers a request that overruns.
            call.sendDelayed(2005, timeout);
            fixedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // The pool thread only waits, while singleThreadExecutor runs the verify, so
                    // verifications run one at a time. On timeout the task is cancelled with
                    // interruption, and any other failure, such as an execution error, becomes
                    // 2001.
                    FutureTask task = new FutureTask<Boolean>(new VerifyTask(call));
                    try {
                        singleThreadExecutor.execute(task);
                        task.get(timeoutMs, TimeUnit.MILLISECONDS);
                    } catch (TimeoutException e) {
                        task.cancel(true);
                    } catch (Throwable e) {
                        call.sendMessage(2001);
                    }
                }
            });
        } catch (Throwable e) {
            // Any throwable while setting up resets the flag and answers 2012 with the exception
            // text.
            requesting = false;
            Logger.config("UIVerifySDK", "getToken e：" + e);
            callback.onResult(2012, e.toString());
        }
    }


    /**
     * Wraps one call; each run applies the config with updated set to true.
     */
    private class VerifyTask implements Callable {
        private VerifyCall session;

        VerifyTask(VerifyCall session) {
            this.session = session;
        }

        public Boolean callVerify() {
            requestVerify(true, session);
            return true;
        }

        @Override
        public Object call() throws Exception {
            return callVerify();
        }
    }


    private Handler handler;

    /**
     * Example: on the first call, or after VERIFY_HANDLE has died, a new thread and ResultHandler
     * are created. If the thread's looper is null, the main looper is used instead.
     */
    private Handler createHandler() {
        if (handler == null || handlerThread == null || !handlerThread.isAlive()) {
            if (handlerThread == null || !handlerThread.isAlive()) {
                handlerThread = new VerifyHandlerThread("VERIFY_HANDLE");
                handlerThread.start();
            }
            Looper looper = handlerThread.getLooper();
            if (looper == null) {
                looper = Looper.getMainLooper();
            }
            handler = new ResultHandler(looper);
        }
        return handler;
    }

    class ResultHandler extends Handler {
        ResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.trace("UIVerifySDK", "auth handler got msg:" + msg.what);
            // msg.obj must be the VerifyCall; messages for a call already marked done are dropped,
            // which keeps a second result from reaching the caller.
            VerifyCall call = (VerifyCall) msg.obj;
            if (call.done) {
                Logger.trace("UIVerifySDK", "alreadyDone auth not send:" + msg.what);
                return;
            }

            boolean success = true;
            boolean encryptFailed = false;

            // Starts as the incoming code and may be overwritten below with 2014, 2010 or 2006.
            call.request.code = msg.what;
            switch (msg.what) {
                case 2000:
                    LocalStore.getInstance().setMobileDataAllowed(appContext, true);

                    String encryptedToken = "";

                    String appKey = JCoreInterface.getAppKey();
                    long uid = JCoreInterface.getUid();
                    // The token is wrapped in JSON and encrypted only when an app key exists; with
                    // no key, encryptedToken stays empty.
                    if (!TextUtils.isEmpty(appKey)) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("uid", uid);
                            json.put("version", 6);
                            json.put("appId", call.appId);
                            json.put("token", call.msg);
                            json.put("carrier", call.request.detail);
                            json.put("platform", "a");
                            json.put("type", "verify");
                            json.put("sdk_ver", "2.6.8");
                            Logger.trace("UIVerifySDK", "code_get_token_succeed");
                            // the AES key is a 16-char slice of the app key hash
                            String key = (HashUtils.hash(appKey)).substring(8, 24);
                            encryptedToken = AesEncryptor.encrypt(json.toString(), key);
                        } catch (Throwable e) {
                            Logger.trace("UIVerifySDK", "token encrypt error:" + e.getMessage());
                        }
                    } else {
                        Logger.trace("UIVerifySDK", "token not encrypted , appKey is:  " + appKey + " , uid is :  " + uid);
                    }
                    // Empty output, whether from no app key or a thrown error, turns the result
                    // into 2014 and replaces call.msg, so the carrier token is not passed on.
                    if (!TextUtils.isEmpty(encryptedToken)) {
                        call.msg = encryptedToken;
                    } else {
                        encryptFailed = true;
                        call.request.code = 2014;
                        call.msg = "internal error while requesting token";
                    }
                    break;

                case 2001:
                    // A 2001 is first checked with AndroidUtils.isNotSupported; when that is true
                    // the caller gets 2010 with the READ_PHONE_STATE message.
                    if (AndroidUtils.isNotSupported(call.appContext)) {
                        call.request.code = 2010;
                        call.msg = "don't have READ_PHONE_STATE permission";
                        success = false;
                        break;
                    }
                    call.msg = "fetch token failed";
                    // Retry path: when the config did not come from the server and the last
                    // request was ok, the current request ends as 2006. A fresh TokenRequest is
                    // made and the verify runs again without forcing a config update. It returns
                    // before disabling the call, so the pending 2005 timeout still covers the
                    // retry.
                    if (!call.fromRemote && call.request.isLastOk()) {
                        call.request.code = 2006;
                        call.msg = "fetch config failed";
                        call.finishGetToken();
                        call.request = new TokenRequest(call.type, call.authStart, call.startTime, call.duration);
                        requestVerify(false, call);
                        return;
                    }
                    break;

                case 2006:
                    call.msg = "fetch config failed";
                    break;
                case 2017:
                    call.msg = "carrier config invalid.";
                    // Starts a server config fetch in the background; the 2017 result is still
                    // forwarded below.
                    execute(new Runnable() {
                        @Override
                        public void run() {
                            ConfigManager.getInstance().fetchRemote(appContext, null);
                        }
                    });

                    break;
                case 2005:
                    call.msg = "request timeout";
                    break;
                case 6006:
                    call.msg = "prelogin scrip expired.";
                    break;
                // Other codes keep whatever call.msg the sender set.
                default:
                    break;
            }

            // Removes this call's pending timeout so it cannot arrive later, then disables the
            // call.
            removeMessages(2005, call);
            call.disable();

            // arg1 carries the final code. For example, a 2000 whose encryption failed sends 2014,
            // a 2001 without permission sends 2010, and anything else sends the original msg.what,
            // so a 2017 stays 2017.
            Message message = VerifyTokenManager.getInstance().mainHandler.obtainMessage();
            message.what = 11;
            message.obj = call;
            if (encryptFailed) {
                message.arg1 = 2014;
            } else if (success) {
                message.arg1 = msg.what;
            } else {
                message.arg1 = 2010;
            }
            VerifyTokenManager.getInstance().mainHandler.sendMessage(message);
        }
    }

    private void requestVerify(boolean updated, VerifyCall call) {
        // When applyConfig fails this returns silently; a config that lacks verify_info answers
        // 4031.
        if (!ConfigManager.getInstance().applyConfig(updated, "verify_info", call)) {
            return;
        }
        if (!call.config.isSupported("verify_info")) {
            call.msg = "appkey is not support verify";
            call.sendMessage(4031);
            return;
        }

        String operator = OperatorUtils.getOperator(call.appContext);
        Logger.trace("UIVerifySDK", "android get net operator=" + operator);
        dispatchToOperator(call.config, operator, call);
    }


    /**
     * Each of the three carriers gets its own credentials from config.carrierInfo. An unknown
     * operator sends 2001, which ResultHandler may retry. A known operator whose helper is null
     * falls through to 2018; for example "CU" gives "Local unsupported CU".
     */
    private void dispatchToOperator(ServerConfig config, String operator, VerifyCall call) {
        if ("CT".equals(operator)){
            CtAuthHelper authHelper = CtAuthHelper.getInstance(appContext);
            if (null != authHelper){
                authHelper.requestAuth(call.appContext, config.carrierInfo.ctAppId,config.carrierInfo.ctAppSecret, call);
                return;
            } else {
                Logger.debug("UIVerifySDK", "CtAuthHelper is null");
            }
        } else if ("CM".equals(operator)) {
            CmAuthHelper authHelper = CmAuthHelper.getInstance(appContext);
            if (authHelper != null) {
                authHelper.requestToken(config.carrierInfo.cmAppId, config.carrierInfo.cmAppSecret,
                        call);
                return;
            } else {
                Logger.debug("UIVerifySDK", "CmAuthHelper is null");
            }
        } else if ("CU".equals(operator)) {
            CuAuthHelper authHelper = CuAuthHelper.getInstance(appContext);
            if (authHelper != null) {
                authHelper.fetchAccessCode(config.carrierInfo.getCuInfo(true), call);
                return;
            } else {
                Logger.debug("UIVerifySDK", "CuAuthHelper or cuInfo is null");
            }
        } else {
            call.sendMessage(2001);
            return;
        }
        call.msg = "Local unsupported " + operator;
        call.sendMessage(2018);
    }

    @Override
    protected boolean checkCarrierOverride(boolean enable, VerifyCall call) {
        // When enabled, the UI test helper takes over this call; the flag is returned unchanged.
        if (enable) {
            TestUiAuthHelper.getInstance().startUiTest(appContext, call);
        }

        return enable;
    }
}
