/*
 * Requests a token on a 46000 phone and checks that it decrypts to a verify token for CM matching
 * the CmSsoStub log. A second test builds a VerifyCall by hand with a stored CM result and sends
 * it 2001. The call is tried once more and ends in 2000.
 */
package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import cn.jiguang.verifysdk.auth.VerifyApi;
import cn.jiguang.verifysdk.auth.VerifyTokenManager;
import cn.jiguang.verifysdk.request.PreGetResult;
import cn.jiguang.verifysdk.request.TokenRequest;
import cn.jiguang.verifysdk.request.VerifyCall;

@RunWith(RobolectricTestRunner.class)
public class TokenTest {

    /**
     * Collects the answers of the hand-built call in the second test.
     */
    private final List<String> retried = new ArrayList<>();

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
        // The third part is the operator name given to the listener.
        assertEquals("CM", r[2]);
        JSONObject token = Device.decrypt(r[1]);
        assertEquals("verify", token.getString("type"));
        assertEquals("CM", token.getString("carrier"));
        // CmSsoStub logs an answer ending in token= followed by the token found inside the
        // decrypted content.
        assertTrue(Device.log("CmSsoStub", "answer fetchToken").endsWith("token=" + token.getString("token")));
    }

    @Test
    public void a2001OnACachedConfigIsTriedOnceMore() throws Exception {
        Device.configServer(null);
        Application app = Device.phone("46000");
        Device.init(app);
        // createHandler is private, so reflection fetches the manager's handler for the hand-built
        // call.
        Method create = VerifyTokenManager.class.getDeclaredMethod("createHandler");
        create.setAccessible(true);
        // The start time is in seconds; 5000 is the duration passed on to the request.
        VerifyCall call = new VerifyCall(app, (Handler) create.invoke(VerifyTokenManager.getInstance()),
                VerifyCall.RequestType.GetToken, System.currentTimeMillis() / 1000, 5000);
        call.request = new TokenRequest(call.type, 0, call.startTime, call.duration);
        // A stored CM result in the request's responses is what the 2001 below is handled against.
        call.request.responses.add(new PreGetResult("CM"));
        call.setListener((code, content, operator) -> retried.add(code + "|" + content));
        // 2001 sent straight to the call is tried once more, and the retry ends in the 2000
        // checked below.
        call.sendMessage(2001);
        Device.await(() -> !retried.isEmpty());
        assertEquals("2000", retried.get(0).substring(0, 4));
    }
}
