/*
 * Requests a token on a 46001 phone with the sample config. It expects a 2000 whose content
 * decrypts to a verify token from CU. It also expects the UniAccountHelper mobileAuth answer in
 * the log to contain the inner token.
 */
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
public class TokenCuTest {

    @Test
    public void chinaUnicomTokenComesThroughTheCuChannel() throws Exception {
        Device.configServer(null);
        Application app = Device.phone("46001");
        Device.init(app);
        // Logging is turned on so the UniAccountHelper answer read below is in the log.
        VerifyApi.setLogEnabled(true);
        final List<String> results = new ArrayList<>();
        VerifyApi.loginAuthWithTimeout(app, 5000, (code, content, operator) -> results.add(code + "|" + content + "|" + operator));
        Device.await(() -> !results.isEmpty());
        String[] r = results.get(0).split("\\|");
        assertEquals("2000", r[0]);
        JSONObject token = Device.decrypt(r[1]);
        assertEquals("verify", token.getString("type"));
        assertEquals("CU", token.getString("carrier"));
        // The logged mobileAuth answer must contain the token found inside the decrypted content.
        String answer = Device.log("UniAccountHelper", "answer mobileAuth");
        assertTrue(answer, answer.contains(token.getString("token")));
    }
}
