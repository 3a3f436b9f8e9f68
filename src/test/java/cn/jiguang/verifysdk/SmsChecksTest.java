/*
 * Sends SMS token requests through VerifyApi.getToken and checks each refusal code made before
 * sending. These cover not initialised, empty phone, invalid phone and too soon after the last
 * request. It also checks that setTimeout leaves timeoutMs at 30000 for 0 and 300000.
 */
package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.jiguang.verifysdk.auth.VerifyApi;
import cn.jiguang.verifysdk.sms.SmsManager;
import cn.jiguang.verifysdk.util.LongCache;

@RunWith(RobolectricTestRunner.class)
public class SmsChecksTest {

    private final List<String> results = new ArrayList<>();

    /**
     * n is the list size once this call answers, so the wait ends on this call's own result.
     */
    private String sms(Application app, String phone) throws Exception {
        final int n = results.size() + 1;
        VerifyApi.getToken(app, phone, "1", "1", (code, msg) -> results.add(code + " " + msg));
        Device.await(() -> results.size() == n);
        return results.get(n - 1);
    }

    @Test
    public void theRequestIsCheckedBeforeItIsSent() throws Exception {
        Device.configServer(null);
        Application app = Device.phone("46000");
        // Before Device.init, the initialisation check fails first with 3001.
        assertEquals("3001 没有初始化", sms(app, "18812348888"));
        Device.init(app);
        assertEquals("3002 phone is null", sms(app, ""));
        // A ten-digit number starting with 2 is refused as invalid, unlike the empty one's
        // separate null message.
        assertEquals("3002 手机号码无效", sms(app, "2881234888"));

        // Both 0 and 300000 leave timeoutMs at 30000.
        VerifyApi.setTimeout(0);
        assertEquals(30000, SmsManager.timeoutMs);
        VerifyApi.setTimeout(300000);
        assertEquals(30000, SmsManager.timeoutMs);
        // An entry for this number stamped with the current time makes the interval check refuse
        // it with 3003.
        LongCache.getInstance().put("13912345678", 0, System.currentTimeMillis());
        assertEquals("3003 前后两次时间间隔不超过30s", sms(app, "13912345678"));
        // After setTimeout(1) and a 5 ms pause, the same number no longer gets 3003 and the
        // request ends with a 3004 code.
        VerifyApi.setTimeout(1);
        Thread.sleep(5);
        assertTrue(sms(app, "13912345678").startsWith("3004 "));
    }
}
