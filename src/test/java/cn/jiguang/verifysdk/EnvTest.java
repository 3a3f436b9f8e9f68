/*
 * Checks VerifyApi.isVerifyAvailable on a 46000 phone. It returns true with a SIM and mobile data
 * and sends the matching env bits in the verify_env report. It returns false under airplane mode,
 * and false again once both SIM slots are empty.
 */
package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jiguang.verifysdk.auth.VerifyApi;

@RunWith(RobolectricTestRunner.class)
public class EnvTest {

    @Test
    public void verifyIsAvailableOnlyWithASimAndMobileData() {
        Application app = Device.phone("46000");
        assertTrue(VerifyApi.isVerifyAvailable(app));
        // sim, no wifi, mobile data on, 4G: bits 0, 2 and 5
        assertEquals(1 | 4 | 32, Device.report("verify_env").optInt("env"));

        // Airplane mode is written straight into system settings and reset to 0 right after, so
        // the SIM check below fails for that reason alone.
        Settings.System.putInt(app.getContentResolver(), "airplane_mode_on", 1);
        assertFalse(VerifyApi.isVerifyAvailable(app));
        Settings.System.putInt(app.getContentResolver(), "airplane_mode_on", 0);

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Both slots, 0 and 1, are marked absent so neither holds a SIM.
        shadowOf(tm).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(tm).setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(VerifyApi.isVerifyAvailable(app));
    }
}
