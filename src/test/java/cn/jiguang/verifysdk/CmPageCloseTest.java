/*
 * Drives a China Mobile login page to a close after a login tap, and checks that the listener
 * hears only a 6002 cancel and not the login answer the SDK logs later.
 */
package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.cmic.sso.sdk.activity.LoginAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import cn.jiguang.verifysdk.auth.VerifyApi;

@RunWith(RobolectricTestRunner.class)
public class CmPageCloseTest {

    @Test
    public void closingThePageCancelsAndDropsTheLateLoginAnswer() throws Exception {
        Device.configServer(null);
        Application app = Device.phone("46000");
        Device.init(app);
        VerifyApi.setLogEnabled(true);
        final List<String> results = new ArrayList<>();
        Activity page = Device.openPage(app, LoginAuthActivity.class, null,
                (code, content, operator) -> results.add(code + " " + content)).get();
        Device.privacyBox(page).performClick();
        page.findViewById(1007).performClick();
        page.findViewById(1001).performClick();
        // Waits for both the logged login answer and the first result, so the single-result check
        // runs after the late answer had its chance.
        Device.await(() -> null != Device.log("CmSsoStub", "answer confirmLogin") && !results.isEmpty());
        Thread.sleep(200);
        // The pause and idle let any answer still queued for the main thread reach the listener
        // before the list is checked.
        ShadowLooper.idleMainLooper();
        assertEquals("[6002 fetch loginToken canceled]", results.toString());
    }
}
