package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jiguang.verifysdk.auth.VerifyApi;

@RunWith(RobolectricTestRunner.class)
public class SwitchesTest {

    @Test
    public void theSwitchesReachTheLogsTheWifiControlAndTheCarrierKeys() throws Exception {
        Device.configServer(null);
        Application app = Device.phone("46001");
        // Without debug mode, the environment report is not logged.
        VerifyApi.isVerifyAvailable(app);
        assertNull(Device.log("JIGUANG-VERIFICATION", "[EnvReport]"));
        VerifyApi.setDebugMode(true);
        VerifyApi.isVerifyAvailable(app);
        assertNotNull(Device.log("JIGUANG-VERIFICATION", "[EnvReport]"));

        // The Wi-Fi switch control is what init reads with a stored config.
        VerifyApi.setGatewayEnabled(false);
        Device.init(app);
        // The second init runs with a stored config, which is where the Wi-Fi switch is read.
        Device.init(app);
        assertNotNull(Device.log("JIGUANG-VERIFICATION", "[DataReporter] 6001 wifi切换开关---本地配置 [false]"));
        // No 6002 line is logged.
        assertNull(Device.log("JIGUANG-VERIFICATION", "[DataReporter] 6002"));

        // One log option reaches the CM and the CU channel.
        VerifyApi.setLogEnabled(true);
        // The log option reaches the CM stub at once. The CU helper shows it only on its next
        // login answer.
        assertNotNull(Device.log("CmSsoStub", "request setDebug true"));
        final int[] code = new int[1];
        VerifyApi.preLoginWithListener(app, 5000, (c, content) -> code[0] = c);
        Device.await(() -> 0 != code[0]);
        assertNotNull(Device.log("UniAccountHelper", "answer login"));

        // The keys reach the carrier helpers on the next login: the CU page gets its key.
        VerifyApi.setCredentials("cm-key", "cu-key", "ct-key");
        // The CU key reaches the page intent as its "logo" extra.
        assertEquals("cu-key", Device.openPage(app, CtLoginActivity.class, null, null).getIntent().getStringExtra("logo"));
    }
}
