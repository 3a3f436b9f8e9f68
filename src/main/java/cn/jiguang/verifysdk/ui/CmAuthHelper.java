/*
 * Lazily creates a single CM channel helper. getInstance builds the channel SDK through
 * CmSdkFactory, wraps it in a subclass made by the factory from setFactory, and records the
 * channel type of that SDK. preGetPhoneInfo serves a cached pre-login result keyed by SIM operator
 * when allowed. Otherwise it checks that verification is enabled and that appId and appKey are
 * present, then starts the SDK pre-login. Every outcome reaches the VerifyCall as a message code
 * through sendMessage.
 */
package cn.jiguang.verifysdk.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.verifysdk.http.Logger;
import cn.jiguang.verifysdk.http.PhoneInfoUtils;
import cn.jiguang.verifysdk.impl.VerifyInterface;
import cn.jiguang.verifysdk.request.PreGetResult;
import cn.jiguang.verifysdk.request.VerifyCall;
import cn.jiguang.verifysdk.test.DataReporter;
import cn.jiguang.verifysdk.core.auth.AuthCallback;
import cn.jiguang.verifysdk.core.auth.AuthChannel;
import cn.jiguang.verifysdk.ui.channel.sdk.cm.CmSdkFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Singleton wrapper around the CM channel SDK. The concrete subclass comes from the factory set
 * through setFactory.
 */
public abstract class CmAuthHelper implements AuthHelper {

    /**
     * Must be set before getInstance first creates the SDK. A null factory makes creation throw,
     * which is caught and leaves instance null.
     */
    private static HelperFactory factory;

    public static void setFactory(HelperFactory factory) {
        CmAuthHelper.factory = factory;
    }

    /**
     * Assigned only after both the channel SDK and the subclass exist. It stays null if either
     * fails, so later calls try again.
     */
    private static CmAuthHelper instance;

    protected AuthChannel sdk;

    /**
     * Captured by getInstance while no instance exists and a non-null context is given.
     * preGetPhoneInfo reads it for the SIM key and the enable check.
     */
    public static Context appContext;

    /**
     * Pre-login results keyed by SIM operator, with entry lifetime taken from CacheTimeout.
     */
    public CacheStore<PreGetResult> cache = new CacheTimeout();

    /**
     * Gets the channel type of the SDK when the instance is created. getChannels returns this same
     * list, not a copy.
     */
    private static ArrayList<String> supportedChannels = new ArrayList<>(1);

    public static boolean isAvailable() {
        return null != instance;
    }

    /**
     * Returns true when no helper exists, either because the channel is excluded or because the
     * SDK is missing. Only an existing helper can report false, through isSupportedLocal.
     */
    public static boolean checkAvailable(Context context) {
        CmAuthHelper authHelper = getInstance(context);

        if (null == authHelper) {
            return true;
        } else {
            return authHelper.isSupportedLocal(context);
        }
    }


    public abstract boolean isSupportedLocal(Context context);

    public static CmAuthHelper getInstance(Context context) {
        // The local channel check runs on every call, so excluding CM hides even an instance that
        // was already created.
        if (!AuthHelperManager.isChannelSupported(AuthChannel.CHANNEL_CM)) {
            Logger.trace("CmAuthHelper","isSupportLoacl CM false ");
            return null;
        }
        if (instance == null) {
            synchronized (CmAuthHelper.class) {
                if (instance == null) {
                    try {
                        // With a null context, appContext keeps any earlier value, which may be
                        // null, and CmSdkFactory receives that value.
                        if (null != context) {
                            appContext = context.getApplicationContext();
                        }
                        AuthChannel cmSdk = CmSdkFactory.createChannel(appContext);
                        if (null != cmSdk) {
                            // The factory receives the caller's context, not the application
                            // context.
                            CmAuthHelper helper = factory.create(context);
                            helper.sdk = cmSdk;
                            supportedChannels.add(cmSdk.getChannelType());
                            instance = helper;
                        }
                    } catch (NoClassDefFoundError e) {
                        Logger.debug("CmAuthHelper", "init Did not find cmcc sdk");
                    } catch (Throwable t) {
                        Logger.warnWithThrowable("CmAuthHelper", "init cmcc sdk failed:", t);
                    }
                }
            }
        }
        return instance;
    }

    public List<String> getChannels() {
        return supportedChannels;
    }

    /**
     * Does nothing while no SDK exists, so the setting is not kept for later.
     */
    public void setLogEnabled(boolean enable) {
        if (sdk != null) {
            sdk.dispatchOption(AuthChannel.OPTION_LOG_ENABLE, enable);
        }
    }

    /**
     * With useCache true, a cached result for the current SIM key is used when cache.isValid
     * passes. Otherwise the cache is cleared before a fresh pre-login.
     */
    public void preGetPhoneInfo(final boolean useCache, final String appId, final String appKey, final VerifyCall call, AuthCallback back) {
        Logger.debug("CmAuthHelper", "CM start preGetPhoneInfo");
        DataReporter.report(3001, "预取号是否用缓存", "CM", useCache);
        // The SIM operator string is the cache key, so a different SIM looks up a different entry.
        final String cmCacheKey = PhoneInfoUtils.getSimOperator(appContext);
        final PreGetResult result = cache.get(cmCacheKey);
        // With useCache true and a valid stored entry, the method answers at once with message
        // 7000. With useCache true and a missing or expired entry, it clears both caches and goes
        // on. With useCache false, the cache is kept but ignored.
        if (useCache && null != result && cache.isValid(result)) {
            DataReporter.report(3002, "预取号使用的是缓存", "CM", result.channel);
            call.maskedNumber = result.maskedNumber;
            call.data = "CM";
            call.request.detail = result.channel;
            // 添加缓存到供应商数组中
            call.request.responses.add(result);
            // 发送缓存消息
            call.sendMessage(7000);
            return;
        } else if(useCache) {
            clearCache();
        }

        // Ends with message 2016 when checkVerifyEnable fails, before the SDK is touched.
        if (!VerifyInterface.getInstance().checkVerifyEnable(appContext, false)) {
            call.sendMessage(2016);
            return;
        }

        try {
            // Missing credentials add a CM response with code 2006 to call.request, and the method
            // then ends with message 2017.
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
                PreGetResult info = new PreGetResult("CM");
                info.channel = "CM";
                info.code = 2006;
                info.message = "fetch config failed";
                call.request.responses.add(info);
                call.sendMessage(2017);
                return;
            }
            // The default callback fills call.request and caches the result only when
            // code is 7000.
            if (null == back) {
                back = new AuthCallback() {
                    @Override
                    public void onAuthResult(final String channel, String resultData, int code, String param, final int status, final String msg, String accessCode, final String mobile, final String traceId, Bundle bundle) {
                        try {
                            // Removes any queued 2005 message first, so this happens even when the
                            // call has already finished.
                            call.removeMessages(2005);

                            Logger.trace("CmAuthHelper", "cm prelogin get result: channel:" + channel + ", resultData:" + resultData + ", resultMsg:" + msg);
                            // A call already marked done ignores late results, so no second
                            // message is sent and nothing is cached.
                            if (call.done) {
                                Logger.config("CmAuthHelper", "cm prelogin get result: channel:" + channel + ", resultData:" + resultData + ", resultMsg:" + msg);
                                return;
                            }

                            call.request.detail = channel;
                            PreGetResult info = new PreGetResult("CM");
                            info.channel = channel;
                            call.request.responses.add(info);
                            // The response is added to the list before setResult fills it, so it
                            // is recorded for every code, not only for success.
                            info.setResult(status, msg, mobile);
                            if (7000 == code) {
                                call.maskedNumber = info.maskedNumber;
                                cache.put(cmCacheKey, info);
                                call.data = "CM";
                            }
                            // The code from the SDK is forwarded unchanged as the message,
                            // whatever its value.
                            call.sendMessage(code);
                        } catch (Throwable t) {
                            Logger.warnWithThrowable("CmAuthHelper", "CM getPhoneInfo result error." + t.getMessage(), t);
                            // Any failure while handling the result becomes message 7001.
                            call.sendMessage(7001);
                        }
                    }
                };
            }

            DataReporter.report(3003, "预取号调用", "CM", "CM");
            // initConfig runs on every pre-login, before preGetPhoneInfo, with the call duration
            // cast to int.
            this.sdk.initConfig(appId, appKey, (int)call.duration, null);
            this.sdk.preGetPhoneInfo(back);
        } catch (Throwable t) {
            Logger.warn("CmAuthHelper", "cmcc getToken e:" + t);
            call.sendMessage(7001);
        }
    }

    public abstract void requestToken(String appId, String appKey, VerifyCall call);

    public abstract void requestAuth(String appId, String appKey, VerifyCall call);


    public abstract void setAppKey(String appKey);

    /**
     * 清除本地缓存的预取号信息。
     */
    @Override
    public void clearCache() {
        // Clears the local cache first, then asks the SDK to drop its own cache when an SDK
        // exists.
        cache.clear();
        if (null != sdk) {
            sdk.dispatchOption(AuthChannel.KEY_CLEAR_CACHE, null);
        }
        DataReporter.report(3004, "清除预取号缓存", "CM");

    }

    /**
     * Returns null when there is no SDK, no context, or no answer from the device-info option of
     * the SDK.
     */
    public JSONObject getDeviceInfo(Context context) {
        if (null != sdk && null != context) {
            Object deviceInfo = sdk.dispatchOption(AuthChannel.KEY_DEVICE_INFO, context);
            if (null == deviceInfo) {
                return null;
            }
            return (JSONObject) deviceInfo;
        }
        return null;
    }

    public abstract void setMaskedNumber(String maskedNumber);

    public abstract boolean isAuthActivity(Activity activity);

    /**
     * Supplies the concrete subclass. getInstance calls create only while no instance exists,
     * passing the caller's context, and then attaches the SDK to the result.
     */
    public interface HelperFactory{
        public CmAuthHelper create(Context context);
    }
}
