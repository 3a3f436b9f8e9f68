/*
 * Drives pre-login through each way init can fail. A missing app key gives a local failure, and a
 * fresh ConfigServer, running or stopped, gives a remote failure. A socket that never replies
 * gives a timeout, after which the SDK still reports itself uninitialised.
 */
package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import cn.jiguang.verifysdk.auth.VerifyApi;
import cn.jiguang.verifysdk.request.ServerUrls;
import configserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class InitFailureTest {

    /**
     * Shared by every init call, so each call finds its own answer by position.
     */
    private final List<String> results = new ArrayList<>();

    /**
     * n is the list size once this call answers, so the wait ends on this call's result; with two
     * answers stored, n is 3 and results.get(2) is returned.
     */
    private String init(Application app, int timeout) throws Exception {
        final int n = results.size() + 1;
        VerifyApi.preLoginWithTimeout(app, timeout, (code, msg) -> results.add(code + " " + msg));
        Device.await(() -> results.size() == n);
        return results.get(n - 1);
    }

    @Test
    public void initFailsWithoutAppKeyOrConfig() throws Exception {
        Application app = Device.phone("46000");
        Device.removeAppKey(app);
        assertEquals("8004 local init failed.", init(app, 5000));
        Device.setAppKey(app);

        // Port 0 lets the OS pick a free port, which start returns for the config URL.
        ConfigServer server = new ConfigServer(0);
        ServerUrls.configUrl = "http://localhost:" + server.start() + "/v1/config";
        assertEquals("8004 init failed.", init(app, 5000));
        // Once stopped, nothing listens on the port, yet the answer is the same 8004.
        server.stop();
        assertEquals("8004 init failed.", init(app, 5000));

        // This socket binds a port but never replies, so the 500 ms passed here ends the call with
        // 8005; try-with-resources closes it afterwards.
        try (ServerSocket silent = new ServerSocket(0)) {
            ServerUrls.configUrl = "http://localhost:" + silent.getLocalPort() + "/v1/config";
            assertEquals("8005 config init timeout", init(app, 500));
        }
        assertFalse(VerifyApi.isInitialized());
    }
}
