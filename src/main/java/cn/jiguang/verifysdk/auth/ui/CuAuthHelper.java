/*
 * Drives the CU branch of phone-number login. getAccessCode pre-fetches a masked number, either
 * from a cache keyed by SIM operator or through preGetPhoneInfo, and opens CtLoginActivity.
 * setVerifyListener then runs loginAuth on the same channel and reports the result to the held
 * VerifyCall through sendMessage. fetchAccessCode is a separate path with no login page: it calls
 * getToken and reports its own codes. When a channel fails, the pre-fetch and token paths
 * invalidate it and, if autoChannel is 1, retry with the next CU config. The fields verifyCall,
 * listener, cuInfo and loginDone carry one login until its result, cancelLogin, resume or the
 * main-thread timeout message 2005 ends it.
 */
package cn.jiguang.verifysdk.auth.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.verifysdk.AuthPageEvent;
import cn.jiguang.verifysdk.CtLoginActivity;
import cn.jiguang.verifysdk.api.RequestCallback;
import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.http.AndroidUtils;
import cn.jiguang.verifysdk.http.HashUtils;
import cn.jiguang.verifysdk.http.Logger;
import cn.jiguang.verifysdk.http.PhoneInfoUtils;
import cn.jiguang.verifysdk.request.PreGetResult;
import cn.jiguang.verifysdk.request.config.ConfigInfo;
import cn.jiguang.verifysdk.request.VerifyCall;
import cn.jiguang.verifysdk.test.DataReporter;
import cn.jiguang.verifysdk.core.auth.AuthCallback;
import cn.jiguang.verifysdk.core.auth.AuthChannel;

import java.lang.ref.WeakReference;

public class CuAuthHelper extends cn.jiguang.verifysdk.ui.CuAuthHelper {
    /**
     * Value given to setAppKey; it is passed to the login page as the "logo" extra only when
     * non-null.
     */
    private String logo;
    // Fires when the login page does not answer within the call's duration
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 2005 is handled; setVerifyListener posts it after verifyCall.duration
            // ms. Once cancelLogin or resume has nulled verifyCall, the timeout reports nothing.
            if (2005 != msg.what) {
                return;
            }
            if (verifyCall != null) {
                synchronized (lock) {
                    // The listener is nulled right after it is notified, so this path notifies it
                    // at most once before the call is told 2005.
                    if (listener != null) {
                        listener.onResult(0, "", "");
                        listener = null;
                    }

                    if (null != verifyCall) {
                        verifyCall.sendMessage(2005);
                    }
                }
            }
        }

    };

    /**
     * False from getAccessCode until the loginAuth callback handles a result; cancelLogin reports
     * a result only while it is false.
     */
    private boolean loginDone = false;
    /**
     * Call being served. getAccessCode sets it and cancelLogin and resume set it to null;
     * startLoginActivity, setVerifyListener and the callbacks read it.
     */
    private VerifyCall verifyCall;
    private VerifyListener listener;
    /**
     * CU config of the channel last chosen for pre-fetch. setVerifyListener logs in on this
     * channel, and cancelLogin and the login callback read its channelName.
     */
    private ConfigInfo cuInfo;

    public CuAuthHelper(Context context) {
        super(context);
    }

    /**
     * Page event target, held weakly so this helper does not keep it from being garbage collected;
     * closeAuthPage dismisses the page through it.
     */
    private WeakReference<AuthPageEvent> tokenRequester;

    /**
     * Starts a login for call. A valid cached pre-fetch for the current SIM operator opens the
     * login page at once; otherwise a fresh pre-fetch runs and the page opens only on code 7000.
     */
    @Override
    public void getAccessCode(VerifyCall call) {
        Logger.debug("UICuAuthHelper", "start cu loginAuth");

        // Reset for every new login, so cancelLogin can report a cancel for this call and not
        // for an earlier one.
        loginDone = false;

        verifyCall = call;

        String operator = PhoneInfoUtils.getSimOperator(context);
        // The cache key is the SIM operator string, so a result stored under one operator is not
        // found when the operator read here differs.
        PreGetResult result = cache.get(operator);
        if ((null != result) && cache.isValid(result)){
            // The call's 2005 message is removed before the done check, so it cannot fire once a
            // cached result is used.
            call.removeMessages(2005);
            if (call.done) {
                return;
            }

            DataReporter.report(3002, "预取号使用的是缓存", "CU", result.channel);
            // getCuConfig is asked for the cached result's own channel, so the page and the later
            // loginAuth use the channel that produced the masked number.
            cuInfo = call.config.configCache.getCuConfig(result.channel, true);
            startLoginActivity(cuInfo.appId, cuInfo.appKey, result.maskedNumber);
            return;
        }

        // With no valid cached result, pre-fetch starts on the config that getCuConfig returns for
        // a null channel.
        cuInfo = call.config.configCache.getCuConfig(null, true);
        preGetPhoneInfo(cuInfo, call, new AuthCallback() {
            @Override
            public void onAuthResult(String channel, String result, int code,
                    String param, int status, String msg, String token, String mobile, String traceId, Bundle dataMap) {
                // The do { } while (false) block lets break leave the callback after a retry
                // starts, without reaching the reporting steps below.
                do {
                    try {
                        Logger.trace("UICuAuthHelper", "cu loginAuth preGetPhoneInfo=" + result);

                        call.request.detail = channel;
                        PreGetResult ret = new PreGetResult("CU");
                        ret.channel = channel;
                        ret.setResult("CU", status, msg, token, mobile, traceId);

                        // Any code other than 7000 is a failed pre-fetch. That channel is
                        // invalidated before a replacement is looked up, so getCuConfig does not hand
                        // back the same one.
                        if (7000 != code) {
                            // Code 6006 also clears the cache before the channel is invalidated.
                            if (6006 == code) {
                                clearCache();
                            }

                            call.config.configCache.invalidate(channel);

                            if (1 == call.config.configCache.autoChannel) {
                                ConfigInfo info = call.config.configCache.getCuConfig(null, false);
                                // A retry happens only if another config exists and its channel
                                // differs from the failing one; otherwise the failure is reported
                                // below. Example: channel A returns 7001, autoChannel is 1 and
                                // getCuConfig now yields B, so A's result stays in responses and B
                                // is pre-fetched.
                                if ((null != info) && (!channel.equals(info.channelName))){
                                    if (call.done) {
                                        Logger.config("UICuAuthHelper", "alreadyDone sendMsg1，cu loginAuth preGetPhoneInfo=" + result);
                                        return;
                                    }

                                    call.request.responses.add(ret);

                                    cuInfo = info;
                                    // Passing this reuses the same callback. Each failing channel
                                    // in turn is invalidated and replaced until one succeeds or no
                                    // different channel is left.
                                    preGetPhoneInfo(cuInfo, call, this);
                                    break;
                                }
                            }
                        }

                        // Reached on success or on a failure with no retry. The call's 2005
                        // message is removed first, and a call already marked done is then left
                        // alone.
                        call.removeMessages(2005);
                        if (call.done) {
                            Logger.config("UICuAuthHelper", "alreadyDone sendMsg，cu loginAuth preGetPhoneInfo=" + result);
                            return;
                        }

                        if (7000 == code){
                            // Only a 7000 result is cached, under the operator read at the start
                            // of getAccessCode.
                            cache.put(operator, ret);
                            accessCode = ret.accessCode;
                            call.data = "CU";

                            startLoginActivity(cuInfo.appId, cuInfo.appKey, ret.maskedNumber);
                        }else{
                            call.msg = ret.message;
                            call.request.responses.add(ret);
                            // 7001 is reported to the call as 6001; any other failure code passes
                            // through unchanged, so 6006 stays 6006.
                            if (7001 == code) {
                                code = 6001;
                            }
                            call.sendMessage(code);
                        }
                    } catch (Throwable t) {
                        Logger.warnWithThrowable("UICuAuthHelper", "cucc getAccesscode3 e: ", t);
                        // Any exception inside the callback ends the call with 6001.
                        call.sendMessage(6001);
                    }
                } while (false);
            }
        });
    }

    /**
     * Records appId and the masked number on verifyCall and opens CtLoginActivity with them, with
     * appSecret passed through as an extra. verifyCall must be set first, as getAccessCode does.
     */
    private void startLoginActivity(String appId, String appSecret, String nbr) {
        Intent intent;

        try {
            verifyCall.appId = appId;
            verifyCall.maskedNumber = nbr;
            
            intent = new Intent();
            intent.setClass(context, CtLoginActivity.class);
            // Android refuses startActivity from a non-Activity context without
            // FLAG_ACTIVITY_NEW_TASK, and context here need not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("mobile", nbr);
            intent.putExtra("operator", "CU");
            intent.putExtra("appId", appId);
            intent.putExtra("appSecret", appSecret);
            // autoFinish takes the value of verifyCall.active at launch time.
            intent.putExtra("autoFinish", verifyCall.active);
            if (logo != null) {
                intent.putExtra("logo", logo);
            }

            this.context.startActivity(intent);
        } catch (Throwable t) {
            // A launch failure is only logged; no code is sent to verifyCall here.
            Logger.error("UICuAuthHelper", "CU startLoginActivity failed:" + t);
        }
    }

    /**
     * Starts the actual login on the channel named by cuInfo. It needs getAccessCode to have set
     * verifyCall and cuInfo, since both are used without a null check.
     */
    @Override
    public void setVerifyListener(VerifyListener listener) {
        verifyCall.enable();
        // Arms the handler's 2005 timeout for verifyCall.duration ms. A duration of 5000, for
        // example, posts it 5 s from now unless the login callback removes it first.
        handler.sendEmptyMessageDelayed(2005, verifyCall.duration);
        this.listener = listener;
        verifyCall.request.markStart();
        
        AuthCallback callback = new AuthCallback() {
            @Override
            public void onAuthResult(String channel, String response, int what, String param,
            	int status, String msg, String token, String mobile, String traceId, Bundle data) {
                do {
                    try {
                        Logger.trace("UICuAuthHelper", "cu login channel=" + channel +
                            " ,what=" + what + " ,resultMsg=" + msg + " ,resultData=" + response);

                        // The timeout is cancelled on any answer, even one then dropped because
                        // the call is gone or done.
                        handler.removeMessages(2005);
                        if (null == verifyCall) {
                            Logger.debug("UICuAuthHelper", "[loginAuth] mVerifyCall == null. when got cu resp. channel=" + channel
                                + " ,what=" + what + " ,resultMsg=" + msg + " ,resultData=" + response);
                            break;
                        }

                        if (verifyCall.done) {
                            Logger.debug("UICuAuthHelper", "[loginAuth] is done. when got cu resp. channel=" + channel
                                + " ,what=" + what + " ,resultMsg=" + msg + " ,resultData=" + response);
                            break;
                        }

                        verifyCall.request.detail = channel;
                        // Marks the login as answered, so a later cancelLogin does not add a
                        // cancel result.
                        loginDone = true;

                        PreGetResult results = new PreGetResult("CU");
                        results.channel = channel;
                        results.setResult("CU", status, msg, token, traceId);
                        
                        String resultMsg = "";
                        String data_ = param;
                        // 6000 is the success code here: msg becomes the access code and data
                        // becomes "CU". On any other code, msg carries the result message and data
                        // keeps param.
                        if(6000 != what) {
                            resultMsg = results.message;
                            if(6006 == what) {
                                clearCache();
                            }
                        } else {
                            resultMsg = results.accessCode;
                            data_ = "CU";

                            // After a successful login the cached pre-fetch is dropped, but only
                            // when the login went through AuthChannel.CHANNEL_CU2, since that number
                            // has been used.
                            if (AuthChannel.CHANNEL_CU2.equals(cuInfo.channelName)) {
                                String operator = PhoneInfoUtils.getSimOperator(context);
                                cache.put(operator, null);
                            }
                        }
                        
                        if (null != verifyCall) {
                            verifyCall.msg = resultMsg;
                            // The call's detail ends up as cuInfo.channelName, replacing the
                            // callback channel set above.
                            verifyCall.request.detail = cuInfo.channelName;
                            verifyCall.data = data_;
                            verifyCall.request.responses.add(results);
                            verifyCall.sendMessage(what);
                        }

                        // The listener is notified on every handled result but, unlike in the
                        // timeout path, is not cleared here.
                        if(listener != null) {
                            listener.onResult(0, "", "");
                        }                        
                    } catch (Throwable t) {
                        Logger.warn("UICuAuthHelper", "cucc loginAuth e: " + t);
                        if (null != verifyCall) {
                            verifyCall.sendMessage(6001);
                        }
                    }
                } while (false);
            }
        };
        
        // An unknown channel name ends the call with 6001 without starting loginAuth; the 2005
        // timeout armed above is still pending then.
        AuthChannel channel = channelMap.get(cuInfo.channelName);
        if (null != channel) {
            channel.initConfig(cuInfo.appId, cuInfo.appKey, (int)verifyCall.duration, null);
            channel.loginAuth(callback);
        } else {
            Logger.warn("UICuAuthHelper", "cucc loginAuth no channel: " + cuInfo.channelName);
            if (null != verifyCall) {
                verifyCall.sendMessage(6001);
            }
        }
    }

    /**
     * Ends the current login with code what unless its result was already handled. It then always
     * drops verifyCall and listener, so a late callback or the timeout finds nothing.
     */
    @Override
    public void cancelLogin(int what) {
        synchronized (lock){
            if ((verifyCall != null) && (!loginDone)) {
                // Only 6002 and 6003 set a message; any other what keeps the call's current msg.
                if(what == 6002) {
                    verifyCall.msg = "用户取消登录";
                } else if(what == 6003) {
                    verifyCall.msg = "UI 资源加载异常";
                }
                verifyCall.request.detail = cuInfo.channelName;
                verifyCall.data = "CU";

                // The response entry always records 6010 with the cancel message, whatever what
                // is. For example, cancelLogin(6003) sends 6003 to the call but appends a 6010
                // entry.
                PreGetResult ret = new PreGetResult("CU");
                ret.setResult("CU", 6010,"用户取消登录", null);
                ret.channel = cuInfo.channelName;
                verifyCall.request.responses.add(ret);

                verifyCall.sendMessage(what);
            }

            // These are cleared even after a handled login, so the helper holds no call until the
            // next getAccessCode.
            verifyCall = null;
            listener = null;
        }
    }

    @Override
    public void setAppKey(String appKey) {
        logo = appKey;
    }

    @Override
    public boolean isLocalSupported() {
        // True only while a login call is held, that is between getAccessCode and resume or
        // cancelLogin.
        return null != verifyCall;
    }

    /**
     * Dismisses the page only while the weakly held event target is still alive, then drops the
     * reference. If the target was never set or has been collected, callback is not invoked.
     */
    @Override
    public void closeAuthPage(boolean animate, RequestCallback<String> callback) {
        if((null != tokenRequester)&&(null != tokenRequester.get())){
            tokenRequester.get().dismissLoginPage(animate, callback);
            release();
        }
    }

    @Override
    public void setEventListener(AuthPageEvent event) {
        tokenRequester = new WeakReference<AuthPageEvent>(event);
    }

    @Override
    public void release() {
        if (null != tokenRequester) {
            tokenRequester.clear();
            tokenRequester = null;
        }
    }

    /**
     * Has an effect only while a call is held.
     */
    @Override
    public void pause() {
        if (null != verifyCall){
            verifyCall.setAuthStartValue(1);
        }
    }

    /**
     * Drops the call and listener under lock without sending any code, so a later loginAuth answer
     * or 2005 timeout is ignored.
     */
    @Override
    public void resume() {
        synchronized (lock) {
            if (null != verifyCall) {
                verifyCall = null;
            }

            listener = null;
        }
    }

    @Override
    public void stop() {
    }

    /**
     * Gets a token without the login page, starting on info, and reports 2000 on success through
     * call.sendMessage. Failures follow the same invalidate-and-retry rule as the pre-fetch, by
     * calling itself with the next config.
     */
    @Override
    public void fetchAccessCode(ConfigInfo info, VerifyCall call) {
        try {
            Logger.debug("UICuAuthHelper", "start cu getAccessCode");

            // A null info records a 2006 entry and ends the call with 2017 without touching any
            // channel.
            if (null == info) {
                //返回auth相关错误码信息
                PreGetResult result = new PreGetResult("CU");
                result.code = 2006;
                result.message = "fetch config failed";
                call.request.responses.add(result);    
                call.sendMessage(2017);
                return;
            }

            AuthCallback callback = new AuthCallback() {
                @Override
                public void onAuthResult(String channel, String response, int what, String param,
                    int status, String msg, String token, String mobile, String traceId, Bundle data) {
                    do {
                        try {
                            Logger.trace("UICuAuthHelper", "cu getToken channel=" + channel +
                                " ,what=" + what + " ,resultMsg=" + msg + " ,resultData=" + response);

                            PreGetResult results = new PreGetResult("CU");

                            results.channel = channel;
                            // param is passed where the other callbacks pass "CU".
                            results.setResult(param, status, msg, token, traceId);

                            if (2000 != what) {
                                if (6006 == what) {
                                    clearCache();
                                }

                                call.config.configCache.invalidate(channel);

                                if (1 == call.config.configCache.autoChannel) {
                                    ConfigInfo nextInfo = call.config.configCache.getCuConfig(null, false);
                                    // This check compares against the channel in info, not the
                                    // callback's channel. A retry adds this result and calls
                                    // fetchAccessCode again, which builds a new callback for the
                                    // next attempt.
                                    if (null != nextInfo && !info.channelName.equals(nextInfo.channelName)){
                                        if (call.done) {
                                            Logger.config("UICuAuthHelper", "alreadyDone sendMsg1，cu getToken=" + response);
                                            return;
                                        }

                                        call.request.responses.add(results);
										call.request.detail = channel;

                                        fetchAccessCode(nextInfo, call);
                                        break;
                                    } else {
                                        Logger.trace("UICuAuthHelper", "cu getToken cuInfo no!");
                                    }
                                } else {
                                    Logger.trace("UICuAuthHelper", "cu getToken autoChannel != 1");
                                }
                            }

                            // Reached on success or on a failure with no retry; a call already
                            // marked done gets no second report.
                            call.removeMessages(2005);
                            if (call.done) {
                                Logger.config("UICuAuthHelper", "alreadyDone sendMsg，cu getToken=" + response);
                                return;
                            }

                            call.request.detail = channel;
                            call.request.responses.add(results);

                            // On 2000, data is the result's operator, or "CU" when that is blank,
                            // and msg is the access code. For example, a blank operator gives data
                            // "CU".
                            if(2000 == what){
                                if(!HashUtils.isBlank(results.operator)){
                                    call.data = results.operator;
                                }   
                                else{
                                    call.data = "CU";
                                }
                                call.msg = results.accessCode;
                            } else {
                                call.msg = results.message;
                            }
                            call.sendMessage(what);
                        } catch (Throwable t) {
                            Logger.warnWithThrowable("UICuAuthHelper", "cucc getAccessCode5 e: ", t);
                            call.request.detail = channel;
                            // An exception inside the callback ends the call with 2001, unlike the
                            // 6001 sent when no channel is found below.
                            call.sendMessage(2001);
                        }
                    } while (false);
                }
            };

            // The 4001 report is made for every attempt, each retry included.
            DataReporter.report(4001, "getToken调用", info.channelName);
            AuthChannel channel = channelMap.get(info.channelName);
            if (null != channel) {
                channel.initConfig(info.appId, info.appKey, (int)call.duration, null);
                channel.getToken(callback);
            } else {
                Logger.warn("UICuAuthHelper", "cucc getAccessCode no channel: " + info.channelName);
                call.sendMessage(6001);
            }
        } catch (Throwable t) {
            Logger.warnWithThrowable("UICuAuthHelper", "cucc getAccessCode2 e:", t);
            call.sendMessage(2001);
        }
    }

    /**
     * Returns true without the manifest check when hasInstance() is false; otherwise true only if
     * CtLoginActivity is declared. Any exception counts as not available.
     */
    @Override
    public boolean checkAvailable(Context context) {
    	try {
	        if (!hasInstance()) {
	        	return true;
	        }
	        
	        if (AndroidUtils.hasActivity(context, CtLoginActivity.class)) {
	        	return true;
	        }
	        Logger.error("UICuAuthHelper", "AndroidManifest.xml missing required activity: " +
	        	CtLoginActivity.class.getCanonicalName());
	        return false;
    	} catch (Throwable t) {
    		Logger.errorWithThrowable("UICuAuthHelper", "hasActivityResolves", t);
    		return false;
    	}
    }
}
