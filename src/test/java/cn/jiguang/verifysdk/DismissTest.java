/*
 * Runs three pre-logins on a 46001 phone and checks that dismissing the login page before the last
 * one discards the number the first round fetched. Without that stored number, the carrier helper
 * is asked again.
 */
package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.jiguang.verifysdk.auth.VerifyApi;

@RunWith(RobolectricTestRunner.class)
public class DismissTest {

    @Test
    public void dismissLoginPageDropsThePrefetchedNumber() throws Exception {
        Device.configServer(null);
        Application app = Device.phone("46001");
        Device.init(app);
        final List<Integer> results = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            // Only the third round follows a dismiss, so rounds 1 and 3 reach UniAccountHelper and
            // round 2 is answered from the stored number, giving the count of 2 below.
            if (3 == i) {
                VerifyApi.dismissLoginPage();
            }
            VerifyApi.preLoginWithListener(app, 5000, (code, content) -> results.add(code));
            // Copy of i for the lambda; waiting for n answers keeps rounds from overlapping.
            final int n = i;
            Device.await(() -> results.size() == n);
        }
        assertEquals("[7000, 7000, 7000]", results.toString());
        assertEquals(2, Device.count("UniAccountHelper", "request login"));
    }
}
