/*
 * Walks loginAuthWithTimeout through its refusals on a 46000 phone. Each change to the device or
 * config is undone before the next case. Cases: no init gives 2002, no network 2003 and airplane
 * mode 2016. A second call while one runs gets 2008, and a config without verify_info gives 4031.
 */
package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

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
public class TokenErrorsTest {

    private final List<String> results = new ArrayList<>();

    /**
     * >= n, so the wait ends even if more answers arrive than this call's own.
     */
    private String token(Application app) throws Exception {
        final int n = results.size() + 1;
        VerifyApi.loginAuthWithTimeout(app, 5000, (code, content, operator) -> results.add(code + " " + content));
        Device.await(() -> results.size() >= n);
        return results.get(n - 1);
    }

    @Test
    public void eachRefusalHasItsCode() throws Exception {
        ConfigServer server = Device.configServer(null);
        Application app = Device.phone("46000");
        // Called before Device.init, so the first refusal is 2002.
        assertEquals("2002 sdk init failed", token(app));
        Device.init(app);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved, cleared for the 2003 case, then put back.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("2003 network not reachable", token(app));
        shadowOf(cm).setActiveNetworkInfo(network);

        // Airplane mode gives 2016 and is turned off again afterwards.
        Settings.System.putInt(app.getContentResolver(), "airplane_mode_on", 1);
        assertEquals("2016 network type not supported", token(app));
        Settings.System.putInt(app.getContentResolver(), "airplane_mode_on", 0);

        // Two calls back to back: the second is refused with 2008 at index 3 before any wait,
        // while the first goes on to the 2000 at index 4.
        VerifyApi.loginAuthWithTimeout(app, 5000, (code, content, operator) -> results.add(code + " " + content));
        VerifyApi.loginAuthWithTimeout(app, 5000, (code, content, operator) -> results.add(code + " " + content));
        assertEquals("2008 Token requesting, please try again later", results.get(3));
        Device.await(() -> results.size() == 5);
        assertEquals("2000", results.get(4).substring(0, 4));

        JSONObject config = new JSONObject(Device.sampleConfig());
        // Removing verify_info from types and loading it with fetchRemote makes the app key refuse
        // verify with 4031.
        config.getJSONObject("types").remove("verify_info");
        server.put(Device.APP_KEY, config.toString());
        ConfigManager.getInstance().fetchRemote(app, null);
        assertEquals("4031 appkey is not support verify", token(app));
    }
}
