/*
 * Loads, caches and refreshes the server configuration that decides whether a request channel may
 * proceed. A single instance comes from a factory that must be set before the first getInstance
 * call. It keeps the parsed config in memory and mirrors the raw JSON into ConfigStore. It
 * refetches remotely when the stored copy is over a day old or marks the requested channel as
 * failed. applyConfig is the entry point for each VerifyCall: it reuses or fetches a config,
 * checks channel support and failure, then attaches the config to the call or posts an error code
 * through the call's handler.
 */
package cn.jiguang.verifysdk.request;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Pair;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.verifysdk.config.ConfigStore;
import cn.jiguang.verifysdk.http.AndroidUtils;
import cn.jiguang.verifysdk.http.Logger;
import cn.jiguang.verifysdk.http.SecureHttpClient;
import cn.jiguang.verifysdk.impl.VerifyInterface;
import cn.jiguang.verifysdk.test.DataReporter;
import cn.jiguang.verifysdk.ui.AuthHelperManager;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConfigManager {

    public interface ConfigFactory {
        ConfigManager create();
    }

    private static volatile ConfigManager instance;
    private static final Object lock = new Object();

    /**
     * Must be assigned through setFactory before getInstance first runs, because getInstance calls
     * create() on it directly.
     */
    private static ConfigFactory factory;

    /**
     * Double-checked locking on the volatile field builds one instance; later calls return it
     * without taking the lock.
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = factory.create();
                }
            }
        }
        return instance;
    }

    public static void setFactory(ConfigFactory f) {
        factory = f;
    }

    /**
     * In-memory parsed config; null until a fetch succeeds or hasCachedConfig loads the stored
     * copy.
     */
    private ServerConfig cachedConfig;

    public ServerConfig getConfig() {
        return cachedConfig;
    }

    public interface ConfigListener {
        void onConfigStart();

        void onConfigEnd();
    }

    /**
     * Posts the app key, signature MD5, channel list and SDK version to the config URL. Returns
     * (null, config) on success and ((finalCode, message), null) on failure. Codes 2998, 3001,
     * 3003 and 3004 become 2013 with the message unchanged. Any other code becomes 2011 with the
     * original code prefixed, so a response (500, "err") yields (2011, "500:err").
     */
    public Pair<Pair<Integer, String>, ServerConfig> fetchRemote(Context context, ConfigListener listener) {

        long startTime = System.currentTimeMillis();
        Logger.debug("VerifyConfig", "[fetch] fetch remote config start .");

        String url = ServerUrls.getUrl();
        SecureHttpClient client = new SecureHttpClient(url);
        int code;
        String msg;
        try {
            String appKey = JCoreInterface.getAppKey();
            JSONObject params = new JSONObject();
            params.put("appKey", appKey);
            params.put("appSign", AndroidUtils.getAppSignMd5(context));
            params.put("channels", buildChannels(context));
            params.put("sdkVer", "2.6.8");
            Logger.trace("VerifyConfig", "fetch configs from " + url);
            DataReporter.report(5001, "获取配置url", url);
            Pair<Integer, String> responsePair = client.httpPost(params.toString(), appKey, true, listener);
            code = responsePair.first;
            msg = responsePair.second;
            if (code == 0) {
                // Stored data is cleared before parsing, so a parse exception leaves ConfigStore
                // empty and is turned into code 2011 by the catch below.
                ConfigStore.clearAll();
                cachedConfig = ServerConfig.parse(msg);
                ConfigStore.saveConfig(msg);
            }
        } catch (Throwable e) {
            // A thrown exception gets code 2011, which then falls to the default branch of the
            // switch, giving a message of the form 2011:<exception text>.
            code = 2011;
            msg = e.toString();
        }

        if (code == 0) {
            DataReporter.report(5003, "获取配置成功", msg);
            Logger.trace("VerifyConfig", "fetch succeed, configs=" + msg);
            Logger.debug("VerifyConfig", "[fetch] fetch remote config finished. lasts = " + (System.currentTimeMillis() - startTime));
            return new Pair<Pair<Integer, String>, ServerConfig>(null, cachedConfig);
        } else {
            Logger.warn("VerifyConfig", "fetch failed, msg=" + msg);
            Logger.debug("VerifyConfig", "[fetch] fetch remote config failed. lasts = " + (System.currentTimeMillis() - startTime));

            int finalCode;
            switch (code) {
                case 2998:
                case 3001:
                case 3003:
                case 3004:
                    finalCode = 2013;
                    break;
                default:
                    finalCode = 2011;
                    msg = code + ":" + msg;
                    break;
            }

            DataReporter.report(5004, "获取配置失败", msg);
            return new Pair<Pair<Integer, String>, ServerConfig>(new Pair<Integer, String>(finalCode, msg), null);
        }
    }

    /**
     * Produces one JSON string entry per channel from AuthHelperManager, in its iteration order.
     */
    private JSONArray buildChannels(Context context) {
        JSONArray arr = new JSONArray();
        for (String channel : AuthHelperManager.getChannels()) {
            arr.put(channel);
        }
        return arr;
    }

    /**
     * Builds but does not start a task; the caller must run it, as applyConfig does through
     * VerifyInterface.execute. The task yields true when the stored config is still fresh or a
     * remote fetch returns a config. It yields false on fetch failure or any thrown error.
     */
    public FutureTask<Boolean> refreshAsync(final Context context) {
        return new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean result = false;
                try {
                    if (!isConfigFresh()) {
                        DataReporter.report(5005, "检测到需要获取配置");
                        Logger.debug("VerifyConfig", "config expired . refresh config");
                        Pair<Pair<Integer, String>, ServerConfig> p = ConfigManager.getInstance().fetchRemote(context, null);
                        if (null != p.second) {
                            result = true;
                        }
                    } else {
                        DataReporter.report(5006, "检测到不需要获取配置");
                        result = true;
                    }
                } catch (Throwable e) {
                    Logger.warn("VerifyConfig", "fetch config failed. e = " + e.getMessage());
                }
                DataReporter.report(5007, "获取配置结果", result);
                return result;
            }
        });
    }

    /**
     * Checks memory first, then lazily parses the stored JSON into cachedConfig. A JSONException
     * leaves it null, so the method then returns false. Event 5008 is reported once on either
     * path.
     */
    public boolean hasCachedConfig() {
        if (null != cachedConfig) {
            DataReporter.report(5008, "本地是否有配置缓存", true);
            return true;
        }

        String config = ConfigStore.loadConfig(null);
        if (null != config) {
            try {
                DataReporter.report(5011, "本地缓存的配置数据", config);
                cachedConfig = ServerConfig.parse(config);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        boolean result = cachedConfig != null;
        DataReporter.report(5008, "本地是否有配置缓存", result);
        return result;
    }

    /**
     * Fresh means the stored birth time is within one day of now in either direction. With no
     * stored birth the default -1 makes the difference roughly the current epoch time, so the
     * config counts as stale.
     */
    private boolean isConfigFresh() {
        boolean fresh = false;
        long birth = ConfigStore.loadConfigBirth(-1);
        if (Math.abs(System.currentTimeMillis() - birth) < DateUtils.DAY_IN_MILLIS) {
            fresh = true;
        }
        return fresh;
    }

    /**
     * Synchronized on the instance, so calls run one at a time. Returns true only when the call
     * ends up with a config that supports the channel and has not marked it failed. Most false
     * returns have posted an error code through the call; an unsupported channel other than the
     * two named below, or a thrown error, returns false without posting anything.
     */
    public synchronized boolean applyConfig(boolean async, final String channel, final VerifyCall call) {
        try {
            DataReporter.report(5009, "是否使用缓存的配置数据", async);
            // With async set and a config available, a background refresh is started while this
            // call continues on the current cache. hasCachedConfig may also load the stored copy
            // into cachedConfig here.
            if (async && getInstance().hasCachedConfig()) {
                VerifyInterface.getInstance().execute(refreshAsync(call.appContext));
            }

            // 如果没有缓存，就从远程获取一次，将请求的开销计入
            if (null == cachedConfig || cachedConfig.isChannelFailed(channel)) {
                // The listener lets the HTTP client mark config start and end on the call's
                // TokenRequest, feeding its config_lasts, so call.request must already be set.
                Pair<Pair<Integer, String>, ServerConfig> p = fetchRemote(call.appContext, new ConfigListener() {
                    @Override
                    public void onConfigStart() {
                        call.request.markConfigStart();
                    }

                    @Override
                    public void onConfigEnd() {
                        call.request.markConfigEnd();
                    }
                });
                if (null != p.first) {
                    call.msg = p.first.second;
                    call.sendMessage(p.first.first);
                    return false;
                } else {
                    cachedConfig = p.second;
                    call.fromRemote = true;
                }
            } else {
                call.config = cachedConfig;
                call.fromRemote = false;
            }

            // 配置下来后，判断通道接口是否支持
            if (null != cachedConfig && !cachedConfig.isSupported(channel)) {
                // Only the verify and login-token channels post a code, 4031 and 4033; any other
                // unsupported channel just returns false.
                if ("verify_info".equals(channel)) {
                    call.msg = "appkey is not support verify";
                    call.sendMessage(4031);
                    return false;
                } else if ("logintoken_info".equals(channel)) {
                    call.msg = "appkey is not support login";
                    call.sendMessage(4033);
                    return false;
                } else {
                    return false;
                }
            }

            // 配置下来后，判断通道接口是否失败过
            if (null != cachedConfig && cachedConfig.isChannelFailed(channel)) {
                // Reached when the config in hand still marks the channel failed; one more fetch,
                // without a timing listener, replaces it.
                Pair<Pair<Integer, String>, ServerConfig> p = fetchRemote(call.appContext, null);
                if (null != p.first) {
                    call.msg = p.first.second;
                    call.sendMessage(p.first.first);
                    return false;
                } else {
                    cachedConfig = p.second;
                    call.fromRemote = true;
                }
            }

            // 拿到配置后，再次失败直接返回失败
            if (null == cachedConfig || cachedConfig.isChannelFailed(channel)) {
                // Code 2006 is posted when, after the fetches above, there is still no config or
                // the channel is still marked failed.
                call.sendMessage(2006);
                return false;
            }

            //拿到配置，继续执行请求
            call.config = cachedConfig;
            // Signals VerifyInterface that a usable config has been attached.
            VerifyInterface.getInstance().configReady.set(true);
            return true;
        } catch (Throwable e) {
            Logger.fatal("VerifyConfig", "getServerConfig error:" + e);
            return false;
        }
    }
}
