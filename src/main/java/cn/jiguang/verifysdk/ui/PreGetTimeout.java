package cn.jiguang.verifysdk.ui;

import cn.jiguang.verifysdk.request.ConfigManager;
import cn.jiguang.verifysdk.request.ServerConfig;

/**
 * Cache store whose entry lifetime is the preGetTimeout of the server config, or 600000 when
 * getConfig returns null.
 */
public class PreGetTimeout extends BaseCacheStore {
    @Override
    public long getTtl() {
        ServerConfig config = ConfigManager.getInstance().getConfig();
        if (null != config) {
            return config.preGetTimeout;
        }

        return 600 * 1000;
    }
}
