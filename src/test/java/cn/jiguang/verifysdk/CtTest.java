/*
 * Runs China Telecom logins against a CT2 server URL that fails in two ways. With a closed port,
 * every call ends with CT2's own error. With a server that accepts but never answers, the caller's
 * timeout ends the login with 2005 and the request's later answer is dropped.
 */
package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.jiguang.verifysdk.api.LoginSettings;
import cn.jiguang.verifysdk.auth.VerifyApi;
import cn.jiguang.verifysdk.ui.auth.carrier.ct2.CtSdkAuth2;

@RunWith(RobolectricTestRunner.class)
public class CtTest {

    @Test
    public void chinaTelecomEndsOnTheChannelsErrorAndALateAnswerIsDropped() throws Exception {
        JSONObject config = new JSONObject(Device.sampleConfig());
        JSONArray channels = config.getJSONArray("channels");
        channels.remove(3);
        Device.configServer(config.toString());
        Application app = Device.phone("46003");
        Device.init(app);
        // Binding and then closing the socket leaves a local port with nothing listening, so each
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        CtSdkAuth2.serverUrl = "https://localhost:" + closed.getLocalPort() + "/";
        closed.close();
        final List<String> results = new ArrayList<>();
        VerifyApi.loginAuthWithTimeout(app, 5000, (code, content, operator) -> results.add(code + " " + content));
        VerifyApi.preLoginWithListener(app, 5000, (code, content) -> results.add(code + " " + content));
        // The two calls run at once, so the token result's index is chosen by its prefix.
        Device.await(() -> results.size() == 2);
        assertTrue(results.toString(), results.contains("7001 preLogin failed"));
        assertTrue(results.toString(), results.get(results.get(0).startsWith("2001") ? 0 : 1)
                .startsWith("2001 fetch token failed:[CT2,-1,"));

        // The page's prefetch fails with no further channel to fail over to: the channel's error.
        VerifyApi.loginAuthWithSettings(app, new LoginSettings(), (code, content, operator) -> results.add(code + " " + content));
        Device.await(() -> results.size() == 3);
        assertTrue(results.get(2), results.get(2).startsWith("6001 fetch loginToken failed:[CT2,-1,"));

        try (ServerSocket silent = new ServerSocket(0)) {
            // Bounds the accept so the test cannot hang if the SDK never connects.
            silent.setSoTimeout(10000);
            CtSdkAuth2.serverUrl = "https://localhost:" + silent.getLocalPort() + "/";
            VerifyApi.loginAuthWithTimeout(app, 1000, (code, content, operator) -> results.add(code + " " + content));
            Socket held = silent.accept();
            // Moving the clock by the full 1000 ms timeout fires it while the connection is still
            // held open.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
            Device.await(() -> results.size() == 4);
            held.close();
        }
        // Closing the held connection lets the stalled request end; the logged alreadyDone shows
        // its answer came after the timeout and was not passed on.
        Device.await(() -> null != Device.log("JIGUANG-VERIFICATION", "[UICtAuthHelper] alreadyDone"));
        assertEquals("2005 request timeout", results.get(3));
        assertEquals(4, results.size());
    }
}
