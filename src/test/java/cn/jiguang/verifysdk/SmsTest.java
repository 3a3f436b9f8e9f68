/*
 * Sends two SMS token requests for the same number in turn and expects each to end with a 3004
 * code. The first therefore does not block the second with an interval refusal.
 */
package cn.jiguang.verifysdk;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.jiguang.verifysdk.auth.VerifyApi;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    @Test
    public void aWellFormedRequestEndsOnTheHiddenKeyAndFreesTheInterval() throws Exception {
        Device.configServer(null);
        Application app = Device.phone("46000");
        Device.init(app);
        final List<String> results = new ArrayList<>();
        // The second round reuses the first round's number; 3004 there, not 3003, shows the
        // interval was freed.
        for (int n = 1; n <= 2; n++) {
            VerifyApi.getToken(app, "18812348888", "1", "1", (code, msg) -> results.add(code + " " + msg));
            // Loop counter copied for the lambda; each round waits for its own answer.
            final int size = n;
            Device.await(() -> results.size() == size);
            assertTrue(results.get(n - 1), results.get(n - 1).startsWith("3004 "));
        }
    }
}
