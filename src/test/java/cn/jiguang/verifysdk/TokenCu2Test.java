/*
 * Swaps the first two channels of the sample config so CU2 is listed first. A token request on a
 * 46001 phone then returns a 2000 whose decrypted carrier is CU2, from a single getAuthoriseCode
 * request.
 */
package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.jiguang.verifysdk.auth.VerifyApi;

@RunWith(RobolectricTestRunner.class)
public class TokenCu2Test {

    @Test
    public void aConfigListingCu2FirstTakesTheTokenFromCu2() throws Exception {
        JSONObject config = new JSONObject(Device.sampleConfig());
        JSONArray channels = config.getJSONArray("channels");
        // cu keeps the first channel while index 0 is overwritten, so the pair can be swapped.
        JSONObject cu = channels.getJSONObject(0);
        channels.put(0, channels.getJSONObject(1));
        channels.put(1, cu);
        Device.configServer(config.toString());
        Application app = Device.phone("46001");
        Device.init(app);
        final List<String> results = new ArrayList<>();
        VerifyApi.loginAuthWithTimeout(app, 5000, (code, content, operator) -> results.add(code + "|" + content + "|" + operator));
        Device.await(() -> !results.isEmpty());
        String[] r = results.get(0).split("\\|");
        assertEquals("2000", r[0]);
        assertEquals("CU2", Device.decrypt(r[1]).getString("carrier"));
        // A single getAuthoriseCode request shows the token came on the first try.
        assertEquals(1, Device.count("CuccOauthStub", "request getAuthoriseCode"));
    }
}
