package cn.jiguang.verifysdk.auth;

import cn.jiguang.verifysdk.request.ConfigManager;

/**
 * Builds the ConfigManager the SDK uses.
 */
public class ConfigProvider {
    /**
     * A new anonymous subclass on every call; it overrides nothing.
     */
    public static ConfigManager provide() {
        return new ConfigManager() {
        };
    }
}
