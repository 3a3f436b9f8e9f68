/*
 * Checks that a pre-login on a 46000 phone stores the masked number and that a second pre-login is
 * answered from it without another carrier request. A second test times a PreGetTimeout entry on
 * the Robolectric clock to find where it expires.
 */
package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import cn.jiguang.verifysdk.auth.VerifyApi;
import cn.jiguang.verifysdk.http.PhoneInfoUtils;
import cn.jiguang.verifysdk.request.PreGetResult;
import cn.jiguang.verifysdk.ui.CmAuthHelper;
import cn.jiguang.verifysdk.ui.PreGetTimeout;

@RunWith(RobolectricTestRunner.class)
public class PreLoginTest {

    @Test
    public void preLoginCachesTheMaskedNumberAndAnswersTheNextFromTheCache() throws Exception {
        Device.configServer(null);
        Application app = Device.phone("46000");
        Device.init(app);
        final List<String> results = new ArrayList<>();
        VerifyApi.preLoginWithListener(app, 5000, (code, content) -> results.add(code + " " + content));
        Device.await(() -> results.size() == 1);
        assertEquals("7000 preLogin success", results.get(0));
        // The cache is keyed by the SIM operator and holds the masked number.
        assertEquals("188****8888", CmAuthHelper.getInstance(app).cache.get(PhoneInfoUtils.getSimOperator(app)).maskedNumber);

        VerifyApi.preLoginWithListener(app, 5000, (code, content) -> results.add(code + " " + content));
        Device.await(() -> results.size() == 2);
        assertEquals("7000 preLogin success", results.get(1));
        // Only one prefetchNumber reached CmSsoStub, so the second 7000 came from the cache.
        assertEquals(1, Device.count("CmSsoStub", "request prefetchNumber"));
    }

    @Test
    public void aCachedNumberExpires500msBeforeItsTimeToLive() throws Exception {
        Device.configServer(null);
        Device.init(Device.phone("46000"));
        // A fresh PreGetTimeout, so the entry's age counts from this put.
        PreGetTimeout cache = new PreGetTimeout();
        cache.put("46001", new PreGetResult("CU"));
        // 600000 - 501 = 599499 ms after the put, the entry is still valid.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600000 - 501));
        assertTrue(cache.isValid(cache.getResult("46001")));
        // One more ms makes 599500, 500 ms short of 600000, and the entry now counts as expired.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertFalse(cache.isValid(cache.getResult("46001")));
    }
}
