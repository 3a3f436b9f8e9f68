/*
 * Requests tokens on a 46001 phone whose served config gives the first channel, CU, an empty
 * appId. With failover, the token comes from CU2 and both tries are reported. Without an app key
 * the answer is 2014. With autoChannel 0, the CU refusal is the answer, 2017.
 */
package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.verifysdk.auth.VerifyApi;
import cn.jiguang.verifysdk.request.ConfigManager;
import configserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class TokenBranchesTest {

    private final List<String> results = new ArrayList<>();

    /**
     * >= n rather than == n, so the wait still ends if more answers arrive than this call's own.
     */
    private String token(Application app) throws Exception {
        final int n = results.size() + 1;
        VerifyApi.loginAuthWithTimeout(app, 5000, (code, content, operator) -> results.add(code + "|" + content));
        Device.await(() -> results.size() >= n);
        return results.get(n - 1);
    }

    @Test
    public void aRefusingChannelFailsOverAndNoAppKeyGives2014() throws Exception {
        JSONObject config = new JSONObject(Device.sampleConfig());
        // The empty appId makes CU refuse, so the token comes from CU2.
        config.getJSONArray("channels").getJSONObject(0).put("appId", "");
        ConfigServer server = Device.configServer(config.toString());
        Application app = Device.phone("46001");
        Device.init(app);
        String[] r = token(app).split("\\|");
        assertEquals("2000", r[0]);
        assertEquals("CU2", Device.decrypt(r[1]).getString("carrier"));
        // Both tries, CU and CU2, appear in the verify_info report.
        assertEquals(2, Device.report("verify_info").getJSONArray("token_response").length());

        // JCoreInterface.init runs again after the key is removed, so the next token call sees it
        // missing.
        Device.removeAppKey(app);
        JCoreInterface.init(app, true);
        assertEquals("2014|internal error while requesting token", token(app));

        // Without failover the refusal is the answer.
        Device.setAppKey(app);
        JCoreInterface.init(app, true);
        // Failover off in the served config, loaded by fetchRemote; the CU refusal now ends the
        // call with 2017.
        server.put(Device.APP_KEY, config.put("autoChannel", 0).toString());
        ConfigManager.getInstance().fetchRemote(app, null);
        assertEquals("2017|carrier config invalid.", token(app));
    }
}
