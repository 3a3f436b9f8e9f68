/*
 * Builds, at most once, a shared unicom helper over up to two channel implementations,
 * UnicomAuthImpl and CuccAuthImpl, registered by channel type in a static list and map. The
 * concrete subclass comes from a factory that must be set first. preGetPhoneInfo answers from a
 * cache keyed by SIM operator when it can. Otherwise it fetches a config and calls the channel
 * that config names. The callback caches code 7000 results and keeps their accessCode. On other
 * codes it invalidates that channel's config and, with autoChannel 1, retries on a differently
 * named channel before reporting.
 */
package cn.jiguang.verifysdk.ui;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.core.auth.AuthCallback;
import cn.jiguang.verifysdk.core.auth.AuthChannel;
import cn.jiguang.verifysdk.e.a.a.cucc.CuccAuthImpl;
import cn.jiguang.verifysdk.e.a.a.unicom.UnicomAuthImpl;
import cn.jiguang.verifysdk.http.Logger;
import cn.jiguang.verifysdk.http.PhoneInfoUtils;
import cn.jiguang.verifysdk.impl.VerifyInterface;
import cn.jiguang.verifysdk.request.PreGetResult;
import cn.jiguang.verifysdk.request.VerifyCall;
import cn.jiguang.verifysdk.request.config.ConfigInfo;
import cn.jiguang.verifysdk.test.DataReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联通认证辅助类，管理本地可用的联通通道
 */
public abstract class CuAuthHelper implements AuthHelper {

    private static CuAuthHelper instance;
    /**
     * The first registered channel; setLogEnabled sends options only to this one.
     */
    private static AuthChannel channel;
    /**
     * Must be set before the first getInstance that finds a channel, since that call invokes
     * factory.create.
     */
    private static CuHelperFactory factory;

    /**
     * Registration order: the unicom channel first, then the cucc one; getChannels returns this
     * same list.
     */
    private static ArrayList<String> channels = new ArrayList<>(2);
    /**
     * preGetPhoneInfo looks up configInfo.channelName here.
     */
    protected static Map<String, AuthChannel> channelMap = new HashMap<>(2);

    public static void setFactory(CuHelperFactory factory) {
        CuAuthHelper.factory = factory;
    }

    /**
     * Holds the accessCode of the latest code 7000 pre-fetch result and is overwritten on each
     * one.
     */
    public String accessCode;
    public CacheStore<PreGetResult> cache = new PreGetTimeout();
    public Context context;

    /**
     * Stores the application context; preGetPhoneInfo uses this field, not a context argument, for
     * the cache key and enable check.
     */
    public CuAuthHelper(Context context) {
        if (null != context) {
            this.context = context.getApplicationContext();
        }
    }

    public final Object lock = new Object();

    public static boolean hasInstance() {
        return null != instance;
    }

    /**
     * Returns true when no helper could be built and consults checkAvailable only when one exists.
     */
    public static boolean isAvailable(Context context) {
        CuAuthHelper helper = getInstance(context);
        if (null == helper) {
            return true;
        }

        return helper.checkAvailable(context);
    }

    public abstract boolean checkAvailable(Context context);

    /**
     * Returns null without probing when neither CU channel type is supported. If neither probe
     * registers a channel, instance stays null and a later call probes again.
     */
    public static CuAuthHelper getInstance(Context context) {
        if (!AuthHelperManager.isChannelSupported(AuthChannel.CHANNEL_CU)
            && !AuthHelperManager.isChannelSupported(AuthChannel.CHANNEL_CU2)) {
            Logger.trace("CuAuthHelper", "isSupportLoacl CU false");
            return null;
        }

        if (instance == null) {
            synchronized (CuAuthHelper.class) {
                if (instance == null) {
                    try {
                        // Each probe catches its own Throwable, so one missing SDK does not stop
                        // the other from registering.
                        try {

                            AuthChannel chAuthInstance = UnicomAuthImpl.getInstance(context);
                            if (null != chAuthInstance) {
                                channels.add(chAuthInstance.getChannelType());
                                channelMap.put(chAuthInstance.getChannelType(), chAuthInstance);
                            }

                        } catch (Throwable e) {
                            Logger.debug("CuAuthHelper", e.getLocalizedMessage() + ": cu instance exception");
                        }

                        try {
                            AuthChannel ccAuthInstance = CuccAuthImpl.getInstance(context);
                            if (null != ccAuthInstance) {
                                channels.add(ccAuthInstance.getChannelType());
                                channelMap.put(ccAuthInstance.getChannelType(), ccAuthInstance);
                            }

                        } catch (Throwable e) {
                            Logger.debug("CuAuthHelper", e.getLocalizedMessage() + ": cu2 instance exception");
                        }

                        // Example: the unicom probe fails and cucc succeeds, so channels is [cucc
                        // type] and channel is the cucc instance.
                        if (channels.size() > 0) {
                            channel = channelMap.get(channels.get(0));
                            instance = factory.create(context);
                        } else {
                            Logger.trace("CuAuthHelper", "init Did not find cucc sdk all");
                        }
                    } catch (Throwable e) {
                        Logger.warnWithThrowable("CuAuthHelper", "init cucc sdk failed:", e);
                    }
                }
            }
        }
        return instance;
    }

    public List<String> getChannels() {
        return channels;
    }

    public abstract void fetchAccessCode(ConfigInfo configInfo, VerifyCall call);

    /**
     * The same cache, enable check and config sequence as the CT helper, but only a null config
     * ends the call with 2017; an empty appId is not checked here.
     */
    public void preGetPhoneInfo(ConfigInfo configInfo, VerifyCall call, AuthCallback callback) {
        Logger.debug("CuAuthHelper", "CU start preGetPhoneInfo");

        String key = PhoneInfoUtils.getSimOperator(context);
        final PreGetResult result = cache.get(key);
        // A valid cached result completes the call with 7000 and tags data as CU without calling a
        // channel.
        if (null != result && cache.isValid(result)) {
            DataReporter.report(3002, "预取号使用的是缓存", "CU", result.channel);
            //有效期内，标记来源为CU
            call.maskedNumber = result.maskedNumber;
            call.request.detail = result.channel;
            call.request.responses.add(result);
            call.data = "CU";
            call.sendMessage(7000);
            return;
        }

        if (!VerifyInterface.getInstance().checkVerifyEnable(context, false)) {
            call.sendMessage(2016);
            return;
        }

        if (null == configInfo) {
            // true is passed for the first config lookup; the fallback in the callback passes
            // false.
            configInfo = call.config.configCache.getCuConfig(null, true);
        }

        if (null == configInfo) {
            PreGetResult errorResult = new PreGetResult("CU");
            errorResult.code = 2006;
            errorResult.message = "fetch config failed";
            call.request.responses.add(errorResult);
            call.sendMessage(2017);
            return;
        }

        // A supplied callback is reused; retries pass this same callback so all attempts flow
        // through one handler.
        if (callback == null) {
            callback = new AuthCallback() {
                @Override
                public void onAuthResult(String channel, String resultData, int code, String param, int status, String resultMsg, String token, String mobile, String traceId, Bundle bundle) {
                    try {
                        Logger.trace("CuAuthHelper", "cu preGetPhoneInfo channel=" + channel + " ,what=" + code + " ,resultMsg=" + resultMsg + " ,resultData=" + resultData);
                        final PreGetResult result = new PreGetResult("CU");
                        result.channel = channel;
                        // traceId, not a bundle value, is passed on to setResult here.
                        result.setResult("CU", status, resultMsg, token, mobile, traceId);
                        if (7000 != code) {
                            if (6006 == code) {
                                clearCache();
                            }

                            // Invalidating the failing channel's config lets the following
                            // getCuConfig call return another channel's config.
                            call.config.configCache.invalidate(channel);
                            if (1 == call.config.configCache.autoChannel) {
                                ConfigInfo configInfo = call.config.configCache.getCuConfig(null, false);
                                // Retries only when the new config names a different channel; it
                                // checks done first, so a finished call is not restarted.
                                if (null != configInfo && !channel.equals(configInfo.channelName)) {
                                    if (call.done) {
                                        Logger.config("CuAuthHelper", "alreadyDone sendMsg1，cu preGetPhoneInfo channel=" + channel + " ,what=" + code + " ,resultMsg=" + resultMsg + " ,resultData=" + resultData);
                                        return;
                                    }
                                    call.request.responses.add(result);
                                    call.request.detail = configInfo.channelName;
                                    preGetPhoneInfo(configInfo, call, this);
                                    return;
                                } else {
                                    Logger.trace("CuAuthHelper", "cu preGetPhoneInfo cuInfo no!");
                                }
                            } else {
                                Logger.trace("CuAuthHelper", "cu preGetPhoneInfo autoChannel != 1");
                            }
                        }

                        // The 2005 message is removed only after the fallback decision, so a retry
                        // keeps it pending.
                        call.removeMessages(2005);

                        // A result arriving after the call is done is only logged.
                        if (call.done) {
                            Logger.config("CuAuthHelper", "alreadyDone sendMsg，cu preGetPhoneInfo channel=" + channel + " ,what=" + code + " ,resultMsg=" + resultMsg + " ,resultData=" + resultData);
                            return;
                        }
                        call.request.detail = channel;
                        call.request.responses.add(result);
                        if (7000 == code) {
                            // Only code 7000 results update accessCode, set maskedNumber and go
                            // into the cache; other codes copy the result message into call.msg.
                            accessCode = result.accessCode;
                            call.maskedNumber = result.maskedNumber;
                            cache.put(key, result);
                            call.data = "CU";
                        } else {
                            call.msg = result.message;
                        }
                        call.sendMessage(code);
                    } catch (Throwable e) {
                        Logger.warn("CuAuthHelper", "cucc getAccesscode e: " + e);
                        call.sendMessage(7001);
                    }
                }
            };
        }

        Logger.debug("CuAuthHelper", "config info :" + configInfo);
        //上报预取号调用
        DataReporter.report(3003, "预取号调用", "CU", configInfo.channelName);
        AuthChannel cuc = channelMap.get(configInfo.channelName);
        // A config naming an unregistered channel ends the call with 7001.
        if (null != cuc) {
            cuc.initConfig(configInfo.appId, configInfo.appKey, (int) call.duration, null);
            cuc.preGetPhoneInfo(callback);
        } else {
            Logger.warn("CuAuthHelper", "cucc preGetPhoneInfo no channel: " + configInfo.channelName);
            call.sendMessage(7001);
        }
    }

    public abstract void getAccessCode(VerifyCall call);

    public abstract void setVerifyListener(VerifyListener listener);

    /**
     * Has no effect until getInstance has registered at least one channel.
     */
    public void setLogEnabled(boolean enable) {
        if (null != channel) {
            channel.dispatchOption(AuthChannel.OPTION_LOG_ENABLE, enable);
        }
    }

    public abstract void setAppKey(String appKey);

    @Override
    public void clearCache() {
        // Clears every cached entry, then reports the clear.
        cache.clear();
        //上报清除取号缓存
        DataReporter.report(3004, "清除预取号缓存", "CU");
    }

    public abstract boolean isLocalSupported();

    /**
     * Called once, under the class lock, to create the concrete helper.
     */
    public interface CuHelperFactory {
        CuAuthHelper create(Context context);
    }
}
