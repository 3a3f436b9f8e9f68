/*
 * Parses the server config JSON into flags, timeouts, carrier credentials, a channel list and a
 * map of request types, and decides which channel to use. That choice draws on three sources: the
 * channels parsed here, the channels AuthHelperManager reports as registered, and the failed list
 * in ConfigStore. select walks the parsed list in order, so the server's order sets the priority.
 * isChannelFailed reports whether a request type has any channel left that has not failed.
 */
package cn.jiguang.verifysdk.request;

import cn.jiguang.verifysdk.config.ConfigStore;
import cn.jiguang.verifysdk.request.config.ConfigInfo;
import cn.jiguang.verifysdk.ui.AuthHelperManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The config the server hands out for an app key: report switches, timeouts, the carriers'
 * credentials, the channels to use and which request types (verify_info, logintoken_info) the
 * key may make, each with the channels that serve it.
 */
public class ServerConfig {

    public static class FeatureFlags {
        public int getToken;
        public int preLogin;
        public int loginAuth;
        public int envEnabled;
        public int initEnabled;
    }

    /**
     * This is an inner class, so getCuInfo reads the channel cache of the enclosing config.
     */
    public class CarrierInfo {
        public String cmAppId;
        public String cmAppSecret;
        public String ctAppId;
        public String ctAppSecret;

        public ConfigInfo getCuInfo(boolean first) {
            return configCache.getCuConfig(null, first);
        }
    }

    public class ConfigCache {
        public int autoChannel;
        /**
         * Only parse fills this list, in the order the server lists the channels.
         */
        private List<ConfigInfo> channels = new ArrayList<>();

        public ConfigInfo getCtConfig(String name, boolean first) {
            return select("CT", name, first);
        }

        public ConfigInfo getCuConfig(String name, boolean first) {
            return select("CU", name, first);
        }

        /**
         * A failed channel is skipped until the next config fetch clears the failures.
         */
        public void invalidate(String channel) {
            // Failures are kept in ConfigStore rather than here, and isFailed reads them from
            // there, so every ServerConfig instance sees the same failures.
            ConfigStore.addFailedChannel(channel);
        }

        /**
         * A name picks that channel. Without one, the first channel of the operator that is
         * registered here and has not failed; a first attempt falls back to the first registered
         * one when all have failed, a failover does not.
         */
        private ConfigInfo select(String operator, String name, boolean first) {
            ConfigInfo fallback = null;
            for (ConfigInfo info : channels) {
                if (null != name) {
                    // A named lookup ignores operator, registration and failure, and returns the
                    // first match, or null when nothing matches.
                    if (name.equals(info.channelName)) {
                        return info;
                    }
                } else if (info.channelName.startsWith(operator)
                        && AuthHelperManager.getChannels().contains(info.channelName)) {
                    if (!isFailed(info.channelName)) {
                        return info;
                    }
                    // Only the first failed candidate is kept, so a first attempt retries the
                    // channel listed highest.
                    if (null == fallback) {
                        fallback = info;
                    }
                }
            }
            // For example, with CU and CU2 both registered and both failed, first=true returns CU
            // and first=false returns null.
            return first ? fallback : null;
        }
    }

    public FeatureFlags featureFlags;
    public int wifiSwitch;
    public long cacheTimeout;
    public long networkTimeout;
    public long preGetTimeout;
    public CarrierInfo carrierInfo = new CarrierInfo();
    public ConfigCache configCache = new ConfigCache();
    private JSONObject types;

    public static ServerConfig parse(String content) throws JSONException {
        JSONObject json = new JSONObject(content);
        ServerConfig config = new ServerConfig();
        JSONObject flags = json.optJSONObject("featureFlags");
        // Without a featureFlags object, featureFlags stays null; inside it, each missing flag
        // reads as 0.
        if (null != flags) {
            config.featureFlags = new FeatureFlags();
            config.featureFlags.getToken = flags.optInt("getToken");
            config.featureFlags.preLogin = flags.optInt("preLogin");
            config.featureFlags.loginAuth = flags.optInt("loginAuth");
            config.featureFlags.envEnabled = flags.optInt("envEnabled");
            config.featureFlags.initEnabled = flags.optInt("initEnabled");
        }
        config.wifiSwitch = json.optInt("wifiSwitch");
        // A missing timeout defaults to 600 * 1000 = 600000 ms.
        config.cacheTimeout = json.optLong("cacheTimeout", 600 * 1000);
        config.networkTimeout = json.optLong("networkTimeout", 600 * 1000);
        config.preGetTimeout = json.optLong("preGetTimeout", 600 * 1000);
        JSONObject carrier = json.optJSONObject("carrier");
        if (null != carrier) {
            config.carrierInfo.cmAppId = carrier.optString("cmAppId");
            config.carrierInfo.cmAppSecret = carrier.optString("cmAppSecret");
            config.carrierInfo.ctAppId = carrier.optString("ctAppId");
            config.carrierInfo.ctAppSecret = carrier.optString("ctAppSecret");
        }
        config.configCache.autoChannel = json.optInt("autoChannel");
        JSONArray channels = json.optJSONArray("channels");
        // Checking null in the loop condition makes a missing channels array leave the list empty.
        for (int i = 0; null != channels && i < channels.length(); i++) {
            JSONObject item = channels.getJSONObject(i);
            ConfigInfo info = new ConfigInfo();
            // getString throws JSONException when an entry has no channelName, which fails the
            // whole parse; appId and appKey default to "".
            info.channelName = item.getString("channelName");
            info.appId = item.optString("appId");
            info.appKey = item.optString("appKey");
            config.configCache.channels.add(info);
        }
        config.types = json.optJSONObject("types");
        // Using an empty object keeps isSupported and isChannelFailed away from null; every type
        // is then unsupported.
        if (null == config.types) {
            config.types = new JSONObject();
        }
        return config;
    }

    public boolean isSupported(String type) {
        // A type listed with any value, even an empty array, counts as supported.
        return types.has(type);
    }

    /**
     * True when every channel that serves this request type has failed.
     */
    public boolean isChannelFailed(String type) {
        JSONArray channels = types.optJSONArray(type);
        // A type without a channel list counts as not failed.
        if (null == channels || channels.length() == 0) {
            return false;
        }
        for (int i = 0; i < channels.length(); i++) {
            if (!isFailed(channels.optString(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isFailed(String channel) {
        // The failed list is read from ConfigStore on every call, so a new failure shows up at
        // once.
        return Arrays.asList(ConfigStore.getFailedChannels(new String[0])).contains(channel);
    }
}
