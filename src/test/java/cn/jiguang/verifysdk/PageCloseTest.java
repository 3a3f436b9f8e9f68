/*
 * Opens the login page on a 46001 phone and calls prefetchPhoneNumberWithCallback with true while
 * it shows. Two answers are expected: the prefetch's dismiss notice and the page's cancel, with
 * the page finishing.
 */
package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import cn.jiguang.verifysdk.auth.VerifyApi;

@RunWith(RobolectricTestRunner.class)
public class PageCloseTest {

    @Test
    public void prefetchPhoneNumberClosesTheShowingPage() throws Exception {
        Device.configServer(null);
        Application app = Device.phone("46001");
        Device.init(app);
        final List<String> results = new ArrayList<>();
        ActivityController<CtLoginActivity> page = Device.openPage(app, CtLoginActivity.class, null,
                (code, content, operator) -> results.add(code + " " + content));
        VerifyApi.prefetchPhoneNumberWithCallback(true, (code, msg) -> results.add(code + " " + msg));
        // The two answers come from different listeners in no fixed order, so the checks use
        // contains.
        Device.await(() -> results.size() == 2);
        assertTrue(results.toString(), results.contains("0 dismiss finished."));
        assertTrue(results.toString(), results.contains("6002 fetch loginToken canceled"));
        assertTrue(page.get().isFinishing());
    }
}
