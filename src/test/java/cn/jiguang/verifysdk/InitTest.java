/*
 * Initialises through pre-login against the test config server. It then checks the 8000 answer,
 * that a config was stored and the verify_init report. After stopping the server, a second
 * pre-login must still answer 8000.
 */
package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.jiguang.verifysdk.auth.VerifyApi;
import cn.jiguang.verifysdk.config.ConfigStore;
import configserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initAnswers8000WithTheConfigOfTheAppKey() throws Exception {
        ConfigServer server = Device.configServer(null);
        Application app = Device.phone("46000");
        final List<String> results = new ArrayList<>();
        VerifyApi.preLoginWithCallback(app, (code, msg) -> results.add(code + " " + msg));
        Device.await(() -> !results.isEmpty());
        assertEquals("8000 config init success", results.get(0));
        assertTrue(VerifyApi.isInitialized());
        // A non-null result shows the fetched config was written to ConfigStore.
        assertNotNull(ConfigStore.loadConfig(null));
        // The verify_init report carries the same 8000 code the callback received.
        assertEquals(8000, Device.report("verify_init").getInt("code"));

        // The stored config answers a second init, even with the server gone.
        server.stop();
        VerifyApi.preLoginWithCallback(app, (code, msg) -> results.add(code + " " + msg));
        Device.await(() -> results.size() == 2);
        assertEquals("8000 config init success", results.get(1));
    }
}
