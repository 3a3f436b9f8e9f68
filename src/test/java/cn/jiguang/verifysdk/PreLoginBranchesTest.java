/*
 * Covers pre-login branches on a 46001 phone whose served config gives the first channel, CU, an
 * empty appId. With failover, the request moves to CU2, and both tries are reported. A second call
 * made meanwhile is refused. A GPRS network is refused with 2016. With autoChannel set to 0, the
 * CU refusal itself is the answer, 2017.
 */
package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.jiguang.verifysdk.auth.VerifyApi;
import cn.jiguang.verifysdk.request.ConfigManager;
import configserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class PreLoginBranchesTest {

    @Test
    public void aRefusingChannelFailsOverAndBothAttemptsAreReported() throws Exception {
        JSONObject config = new JSONObject(Device.sampleConfig());
        // An empty appId makes CU refuse, so the request moves to CU2.
        config.getJSONArray("channels").getJSONObject(0).put("appId", "");
        ConfigServer server = Device.configServer(config.toString());
        Application app = Device.phone("46001");
        Device.init(app);
        final List<String> results = new ArrayList<>();
        VerifyApi.preLoginWithListener(app, 5000, (code, content) -> results.add(code + " " + content));
        // A second pre-login while the first runs is refused.
        VerifyApi.preLoginWithListener(app, 5000, (code, content) -> results.add(code + " " + content));
        Device.await(() -> results.size() == 2);
        // The refusal of the second call arrives first, ahead of the first call's success.
        assertEquals("7002 preLogin requesting, please try again later", results.get(0));
        assertEquals("7000 preLogin success", results.get(1));
        // token_response holds one entry per channel tried, in order: CU, then CU2.
        JSONArray attempts = Device.report("prelogin_info").getJSONArray("token_response");
        assertEquals(2, attempts.length());
        assertEquals("CU", attempts.getJSONObject(0).getString("channel"));
        assertEquals("CU2", attempts.getJSONObject(1).getString("channel"));

        // A network the operator cannot use.
        VerifyApi.dismissLoginPage();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Both the network type and the data network type are set, so GPRS is what either read
        // returns.
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
        VerifyApi.preLoginWithListener(app, 5000, (code, content) -> results.add(code + " " + content));
        Device.await(() -> results.size() == 3);
        assertEquals("2016 network type not supported", results.get(2));

        // Without failover the refusal is the answer.
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // autoChannel 0 is put in the config the server holds for the app key, and fetchRemote
        // loads it for the next pre-login.
        server.put(Device.APP_KEY, config.put("autoChannel", 0).toString());
        ConfigManager.getInstance().fetchRemote(app, null);
        // Dismissed again, as before the GPRS attempt, so no stored number answers.
        VerifyApi.dismissLoginPage();
        VerifyApi.preLoginWithListener(app, 5000, (code, content) -> results.add(code + " " + content));
        Device.await(() -> results.size() == 4);
        // With failover off, the empty CU appId ends the call with 2017 instead of a move to CU2.
        assertEquals("2017 carrier config invalid.", results.get(3));
    }
}
