/*
 * Builds, at most once, a shared telecom helper and a phone-number pre-fetch flow on top of up to
 * two carrier channel implementations. getInstance probes CtSdkAuth2 and CtSdkAuth3, registers
 * each channel it gets in a static list and map keyed by channel type, then asks the factory from
 * setFactory for the concrete subclass. preGetPhoneInfo first answers from a cache keyed by the
 * SIM operator. Otherwise it resolves a config and calls the channel that config names. Its
 * callback records each attempt on the VerifyCall, caches code 7000 results, and on other codes
 * invalidates that channel's config and, with autoChannel 1, retries on a differently named
 * channel.
 */
package cn.jiguang.verifysdk.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.core.auth.AuthCallback;
import cn.jiguang.verifysdk.core.auth.AuthChannel;
import cn.jiguang.verifysdk.ui.auth.carrier.ct2.CtSdkAuth2;
import cn.jiguang.verifysdk.ui.auth.carrier.ct3.CtSdkAuth3;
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
 * 电信认证辅助类，管理本地可用的电信通道
 */
public abstract class CtAuthHelper implements AuthHelper {

    /**
     * Set at most once, inside the double-checked lock in getInstance; volatile so the unlocked
     * first check sees a fully constructed object.
     */
    private static volatile CtAuthHelper instance;

    /**
     * The first channel that registered: the ct2 channel if it loaded, else the ct3 one; assigned
     * just before instance.
     */
    protected static AuthChannel channel;
    /**
     * Must be set through setFactory before the first getInstance that finds a channel, because
     * that call invokes factory.create.
     */
    private static CtHelperFactory factory;

    /**
     * Channel types in registration order; getChannels returns this same list object to callers.
     */
    private static ArrayList<String> channels = new ArrayList<>(2);
    /**
     * preGetPhoneInfo looks up configInfo.channelName here, so only channels registered during
     * getInstance can be used.
     */
    private static Map<String, AuthChannel> channelMap = new HashMap<>(2);

    public static void setFactory(CtHelperFactory factory) {
        CtAuthHelper.factory = factory;
    }

    public CacheStore<PreGetResult> cache = new NetworkTimeout();

    public Context context;

    /**
     * Keeps the application context rather than the one passed in; a null argument leaves the
     * field null.
     */
    public CtAuthHelper(Context context) {
        if (null != context) {
            this.context = context.getApplicationContext();
        }
    }

    /**
     * Yields true when no helper was built, whether the channel is unsupported or no channel
     * loaded, and asks checkAvailable only when a helper exists.
     */
    public static boolean isAvailable(Context context) {
        CtAuthHelper helper = getInstance(context);
        if (null == helper) {
            return true;
        }

        return helper.checkAvailable(context);
    }

    public abstract boolean checkAvailable(Context context);

    public static boolean hasInstance() {
        return null != instance;
    }

    /**
     * Returns null without probing when neither CT channel type is supported. If both probes
     * register nothing, instance stays null and the next call probes again.
     */
    public static CtAuthHelper getInstance(Context context) {
        if (!AuthHelperManager.isChannelSupported(AuthChannel.CT_CHANNEL)
                && !AuthHelperManager.isChannelSupported(AuthChannel.CT_CHANNEL_ALT)) {
            Logger.trace("CtAuthHelper", "isSupportLoacl CT false");
            return null;
        }

        if (instance == null) {
            synchronized (CtAuthHelper.class) {
                if (instance == null) {
                    try {

                        // Each probe has its own catch, so a missing or failing class for one
                        // channel still lets the other register.
                        try {
                            AuthChannel ct2Instance = CtSdkAuth2.getChannel(context);
                            if (ct2Instance != null) {
                                String channel = ct2Instance.getChannelType();
                                channels.add(channel);
                                channelMap.put(channel, ct2Instance);
                            }
                        } catch (Throwable e) {
                            Logger.debug("CtAuthHelper", e.getLocalizedMessage() + ": ct2 instance exception");
                        }

                        try {
                            AuthChannel ct3Instance = CtSdkAuth3.getChannel(context);
                            if (ct3Instance != null) {
                                String channel = ct3Instance.getChannelType();
                                channels.add(channel);
                                channelMap.put(channel, ct3Instance);
                            }
                        } catch (Throwable e) {
                            Logger.debug("CtAuthHelper", e.getLocalizedMessage() + ": ct3 instance exception");
                        }

                        // Example: ct2 throws and ct3 returns a channel, so channels is [ct3 type]
                        // and channel is the ct3 instance.
                        if (channels.size() > 0) {
                            channel = channelMap.get(channels.get(0));
                            instance = factory.create(context);
                        } else {
                            Logger.trace("CtAuthHelper", "init Did not find cucc sdk all");
                        }
                    } catch (NoClassDefFoundError e) {
                        Logger.debug("CtAuthHelper", "init Did not find ctcc sdk");
                    } catch (Throwable e) {
                        Logger.warnWithThrowable("CtAuthHelper", "init ctcc sdk failed:", e);
                    }
                }
            }
        }
        return instance;
    }

    public List<String> getChannels() {
        return channels;
    }

    public abstract void requestAuth(Context context, String appId, String appKey, VerifyCall call);

    /**
     * The cache key is the SIM operator string from PhoneInfoUtils, so a result cached for one SIM
     * operator is not reused after the operator changes.
     */
    public void preGetPhoneInfo(final Context context, ConfigInfo configInfo, final VerifyCall call, AuthCallback callback) {
        Logger.debug("CtAuthHelper", "CT start preGetPhoneInfo");

        String key = PhoneInfoUtils.getSimOperator(context);
        final PreGetResult result = cache.get(key);
        // A valid cached result completes the call with 7000 and records the cached channel,
        // without calling any channel.
        if (null != result && cache.isValid(result)) {
            DataReporter.report(3002, "预取号使用的是缓存", "CT", result.channel);
            //有效期内，标记来源为CT
            call.maskedNumber = result.maskedNumber;
            call.request.responses.add(result);
            call.request.detail = result.channel;
            call.data = "CT";
            call.sendMessage(7000);
            return;
        }

        if (!VerifyInterface.getInstance().checkVerifyEnable(context, false)) {
            call.sendMessage(2016);
            return;
        }

        // Without a config from the caller, it is taken from configCache with true as the second
        // argument; the fallback inside the callback passes false.
        if (configInfo == null) {
            configInfo = call.config.configCache.getCtConfig(null, true);
        }

        // Needs both a config and a non-empty appId; otherwise the else branch ends the call.
        if (configInfo != null && !TextUtils.isEmpty(configInfo.appId)) {
            // A callback passed in is used as it is; fallback retries pass this same anonymous
            // callback, so every attempt's result is handled in one place.
            if (callback == null) {
                callback = new AuthCallback() {
                    @Override
                    public void onAuthResult(String channel, String resultData, int code, String param, int status, String resultMsg, String token, String mobile, String traceId, Bundle bundle) {
                        try {
                            // The queued 2005 message is removed as soon as any result arrives,
                            // before the done check.
                            call.removeMessages(2005);
                            Logger.trace("CtAuthHelper", "ct prelogin get result:" + resultData);
                            Logger.trace("CtAuthHelper", "ct prelogin get channel:" + channel);
                            Logger.trace("CtAuthHelper", "ct prelogin get what:" + code);
                            Logger.trace("CtAuthHelper", "ct prelogin get resultMsg:" + resultMsg);
                            // Once the call is marked done, a late result is only logged and
                            // nothing else changes.
                            if (call.done) {
                                Logger.config("CtAuthHelper", "alreadyDone sendMsg，ct prelogin get result:" + resultData + "，resultMsg:" + resultMsg);
                                return;
                            }

                            call.request.detail = channel;
                            PreGetResult presult = new PreGetResult("CT");
                            presult.channel = channel;
                            String gwAuth = null;
                            if (null != bundle) {
                                // gwAuth is read only when a bundle is present; otherwise null
                                // reaches setResult.
                                gwAuth = bundle.getString("ct2_gwAuth");
                            }
                            presult.setResult("CT", status, resultMsg, token, mobile, param, gwAuth);
                            if (7000 != code) {
                                if (6006 == code) {
                                    // Code 6006 also empties the pre-fetch cache before the
                                    // fallback logic runs.
                                    clearCache();
                                }
                                // Invalidating the failed channel's config lets the following
                                // getCtConfig call return a config for another channel.
                                call.config.configCache.invalidate(channel);
                                if (1 == call.config.configCache.autoChannel) {
                                    ConfigInfo configInfo = call.config.configCache.getCtConfig(null, false);
                                    // Example: ct2 fails and the new config names ct3, so the ct2
                                    // result is added to responses and the method runs again with
                                    // the ct3 config. A null config or one naming the same channel
                                    // falls through and reports the failure.
                                    if (null != configInfo && !channel.equals(configInfo.channelName)) {
                                        if (call.done) {
                                            Logger.config("CtAuthHelper", "alreadyDone sendMsg1，cu preGetPhoneInfo channel=" + channel + " ,what=" + code + " ,resultMsg=" + resultMsg + " ,resultData=" + resultData);
                                            return;
                                        }
                                        call.request.responses.add(presult);
                                        call.request.detail = configInfo.channelName;
                                        preGetPhoneInfo(context, configInfo, call, this);
                                        return;
                                    } else {
                                        Logger.trace("CtAuthHelper", "cu preGetPhoneInfo ctInfo no!");
                                    }
                                } else {
                                    Logger.trace("CtAuthHelper", "cu preGetPhoneInfo autoChannel != 1");
                                }
                            }

                            // After a fallback, responses therefore hold the failed attempt plus
                            // this final one.
                            call.request.responses.add(presult);
                            if (7000 == code) {
                                // Only code 7000 results are cached under the SIM operator key,
                                // and only they set maskedNumber and data.
                                cache.put(key, presult);
                                call.maskedNumber = presult.maskedNumber;
                                call.data = presult.operator;
                            } else {
                                call.msg = resultMsg;
                            }
                            call.sendMessage(code);
                        } catch (final Throwable e) {
                            Logger.warn("CtAuthHelper", "ct prelogin e: " + e);
                            call.sendMessage(7001);
                        }
                    }
                };
            }

            final String channel = configInfo.channelName;
            // A config can name a channel type that has no entry in channelMap.
            final AuthChannel ctc = channelMap.get(channel);
            Logger.debug("CtAuthHelper", "config info :" + configInfo);
            Logger.debug("CtAuthHelper", "CT SIZE:" + channelMap.size());
            //上报预取号调用
            DataReporter.report(3003, "预取号调用", "CT", channel);
            // The call duration is narrowed to int for the channel SDK.
            // The config may name a channel that was never registered here. The call then ends
            // with 7001.
            if (null != ctc) {
                ctc.initConfig(configInfo.appId, configInfo.appKey, (int) call.duration, null);
                ctc.preGetPhoneInfo(callback);
            } else {
                Logger.warn("CtAuthHelper", "ct preGetPhoneInfo no channel: " + channel);
                call.sendMessage(7001);
            }
        } else {
            // The 2006 entry records the config failure in responses; the call itself ends with
            // 2017.
            PreGetResult errorResult = new PreGetResult("CT");
            errorResult.code = 2006;
            errorResult.message = "fetch config failed";
            call.request.responses.add(errorResult);
            call.sendMessage(2017);
        }

    }

    public abstract void setVerifyListener(VerifyListener listener);

    public abstract void fetchPhoneInfo(Context context, VerifyCall call);

    public abstract void setAppKey(String appKey);

    @Override
    public void clearCache() {
        // Empties this helper's cache for every key and reports the clear.
        cache.clear();
        //上报清除取号缓存
        DataReporter.report(3004, "清除预取号缓存", "CT");
    }

    public abstract boolean isLocalSupported();

    /**
     * Called once, under the class lock in getInstance, to create the concrete helper.
     */
    public interface CtHelperFactory {
        CtAuthHelper create(Context context);
    }
}
