/*
 * Opens the login page on a 46001 phone and checks the masked number, slogan and terms text it
 * shows. It then logs in after ticking the privacy box. The returned content decrypts to a login
 * token whose hash matches the logintoken_info report. The page's events are checked only after
 * the page is torn down.
 */
package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import cn.jiguang.verifysdk.http.HashUtils;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    @Test
    public void chinaUnicomPageLogsInOnceThePrivacyBoxIsTicked() throws Exception {
        Device.configServer(null);
        Application app = Device.phone("46001");
        Device.init(app);
        final List<Integer> events = new ArrayList<>();
        final List<String> results = new ArrayList<>();
        ActivityController<CtLoginActivity> page = Device.openPage(app, CtLoginActivity.class, (code, msg) -> events.add(code),
                (code, content, operator) -> results.add(code + "|" + content));
        CtLoginActivity activity = page.get();
        // Views 1005, 1006 and 1008 hold the masked number, the slogan and the terms text.
        assertEquals("188****8888", ((TextView) activity.findViewById(1005)).getText().toString());
        assertEquals("中国联通提供认证服务", ((TextView) activity.findViewById(1006)).getText().toString());
        assertTrue(((TextView) activity.findViewById(1008)).getText().toString().contains("联通统一认证服务条款"));

        // This first tap, before ticking, adds no event; only the tap after ticking gives the
        // single 8 below.
        activity.findViewById(1007).performClick();
        Device.privacyBox(activity).performClick();
        activity.findViewById(1007).performClick();
        Device.await(() -> !results.isEmpty());
        // The listener joins code and content with '|', escaped because split takes a regex.
        String[] r = results.get(0).split("\\|");
        assertEquals("6000", r[0]);
        assertEquals("login", Device.decrypt(r[1]).getString("type"));
        // The report carries HashUtils.hash of the token as tid, not the token itself.
        assertEquals(HashUtils.hash(r[1]), Device.report("logintoken_info").getString("tid"));
        Device.await(activity::isFinishing);
        page.pause().stop().destroy();
        assertEquals("[2, 6, 8, 1]", events.toString());
    }
}
