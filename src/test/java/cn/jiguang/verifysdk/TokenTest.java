package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.jiguang.verifysdk.auth.VerifyApi;

@RunWith(RobolectricTestRunner.class)
public class TokenTest {

    @Test
    public void chinaMobileTokenDecryptsToTheCarrierToken() throws Exception {
        Device.configServer(null);
        Application app = Device.phone("46000");
        Device.init(app);
        VerifyApi.setLogEnabled(true);
        final List<String> results = new ArrayList<>();
        VerifyApi.loginAuthWithTimeout(app, 5000, (code, content, operator) -> results.add(code + "|" + content + "|" + operator));
        Device.await(() -> !results.isEmpty());
        String[] r = results.get(0).split("\\|");
        assertEquals("2000", r[0]);
        assertEquals("CM", r[2]);
        JSONObject token = Device.decrypt(r[1]);
        assertEquals("verify", token.getString("type"));
        assertEquals("CM", token.getString("carrier"));
        assertTrue(Device.log("CmSsoStub", "answer fetchToken").endsWith("token=" + token.getString("token")));
    }
}
