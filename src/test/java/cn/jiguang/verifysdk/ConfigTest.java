/*
 * Checks config handling against a local config server. It covers app-key scoping of the stored
 * config, feature flags that switch reports off, and per-channel failure tracking in the config
 * cache. It also checks the error codes fetchRemote gives for an unknown key, a dead server and a
 * bad URL.
 */
package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jiguang.verifysdk.auth.VerifyApi;
import cn.jiguang.verifysdk.config.ConfigStore;
import cn.jiguang.verifysdk.request.ConfigManager;
import cn.jiguang.verifysdk.request.ServerConfig;
import cn.jiguang.verifysdk.request.ServerUrls;
import configserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void configRulesAndFetchErrors() throws Exception {
        JSONObject config = new JSONObject(Device.sampleConfig());
        JSONObject flags = config.getJSONObject("featureFlags");
        // The null report checks below rely on these three flags being zero.
        flags.put("initEnabled", 0).put("envEnabled", 0).put("getToken", 0);
        ConfigServer server = Device.configServer(config.toString());
        Application app = Device.phone("46001");
        // A config stored under another app key is dropped at init.
        app.getSharedPreferences("VERIFY_SP", Context.MODE_PRIVATE).edit().putString("last_app_key", "other").commit();
        ConfigStore.init(app);
        ConfigStore.saveConfig("{\"types\":{}}");
        Device.init(app);
        ServerConfig loaded = ConfigManager.getInstance().getConfig();
        // The stored config without types was dropped, so the fetched one is in use and supports
        // verify_info.
        assertTrue(loaded.isSupported("verify_info"));
        // The feature flags switch the reports off.
        VerifyApi.isVerifyAvailable(app);
        assertNull(Device.report("verify_init"));
        assertNull(Device.report("verify_env"));
        final int[] code = new int[1];
        VerifyApi.loginAuth(app, (c, content, operator) -> code[0] = c);
        Device.await(() -> 0 != code[0]);
        assertNull(Device.report("verify_info"));

        // A name picks its channel; failed channels are skipped, a first attempt falls back to the first.
        assertEquals("CU2", loaded.configCache.getCuConfig("CU2", false).channelName);
        loaded.configCache.invalidate("CU");
        assertEquals("CU2", loaded.configCache.getCuConfig(null, false).channelName);
        loaded.configCache.invalidate("CU2");
        assertNull(loaded.configCache.getCuConfig(null, false));
        // With both CU channels invalidated, only the first-attempt flag brings back the first CU
        // channel.
        assertEquals("CU", loaded.configCache.getCuConfig(null, true).channelName);
        assertFalse(loaded.isChannelFailed("verify_info"));
        for (String channel : new String[] {"CM", "CT2", "CT3"}) {
            loaded.configCache.invalidate(channel);
        }
        // verify_info counts as failed only after CM, CT2 and CT3 are invalidated as well as CU
        // and CU2.
        assertTrue(loaded.isChannelFailed("verify_info"));
        // A new fetch clears the failures.
        assertNull(ConfigManager.getInstance().fetchRemote(app, null).first);
        assertFalse(ConfigManager.getInstance().getConfig().isChannelFailed("verify_info"));

        server.stop();
        ConfigServer empty = new ConfigServer(0);
        ServerUrls.configUrl = "http://localhost:" + empty.start() + "/v1/config";
        // An empty server knows no app key, so the fetch error carries 2011 with the server's code
        // and message.
        assertEquals("2011 4001:unknown appKey", error(app));
        empty.stop();
        // With the server stopped the connection fails, giving 2013 and the network error text.
        assertEquals("2013 网络错误", error(app));
        ServerUrls.configUrl = "no url";
        // A malformed URL also gives 2013, with the exception's simple class name as its text.
        assertEquals("2013 MalformedURLException", error(app));
    }

    private static String error(Context context) {
        // fetchRemote's first element is a code and text pair, which is null when the fetch
        // worked.
        android.util.Pair<Integer, String> e = ConfigManager.getInstance().fetchRemote(context, null).first;
        return e.first + " " + e.second;
    }
}
