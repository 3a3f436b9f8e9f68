/*
 * Cache store whose entry lifetime is the cacheTimeout of the server config, or 600000 when
 * getConfig returns null.
 */
package cn.jiguang.verifysdk.ui;

import cn.jiguang.verifysdk.request.ConfigManager;
import cn.jiguang.verifysdk.request.ServerConfig;

public class CacheTimeout extends BaseCacheStore {
    @Override
    public long getTtl() {
        ServerConfig config = ConfigManager.getInstance().getConfig();
        if (null != config) {
            return config.cacheTimeout;
        }
        return 600 * 1000;
    }
}
