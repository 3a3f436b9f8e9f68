/*
 * Runs the login page on a 46001 phone through its refusals. A login started beforehand makes the
 * page's start answer 6004, and an unticked box gives a toast. After the box is ticked, four login
 * taps yield three answers, ending in 6000. Pressing back on a fresh page then gives 6002.
 */
package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.LoginSettings;
import cn.jiguang.verifysdk.auth.VerifyApi;

@RunWith(RobolectricTestRunner.class)
public class PageBranchesTest {

    @Test
    public void thePageRefusesAnUncheckedBoxASecondLoginAndAFourthTap() throws Exception {
        Device.configServer(null);
        Application app = Device.phone("46001");
        Device.init(app);
        // With the hint toast on, tapping login while the box is unticked shows the toast checked
        // below.
        VerifyApi.setUiConfig(new JVerifyUIConfig.Builder().enableHintToast(true, null).build());
        final List<Integer> events = new ArrayList<>();
        final List<String> results = new ArrayList<>();
        // Starting a login before the page opens makes 6004 the first result in the shared list.
        VerifyApi.loginAuthWithPageListener(app, false, (code, content, operator) -> results.add(code + " " + content),
                (code, msg) -> events.add(code));
        ActivityController<CtLoginActivity> page = Device.openPage(app, CtLoginActivity.class, null,
                (code, content, operator) -> results.add(code + " " + content));
        assertEquals("6004 authorization requesting, please try again later", results.get(0));

        // View id 1007 is the login button, tapped again in the loop below.
        View login = page.get().findViewById(1007);
        login.performClick();
        assertEquals("请点击同意协议", ShadowToast.getTextOfLatestToast());
        // Three taps toggle the box an odd number of times, leaving it ticked for the login taps.
        for (int i = 0; i < 3; i++) {
            Device.privacyBox(page.get()).performClick();
        }
        assertEquals("[2, 6, 7, 6]", events.toString());
        // n = min(i, 3) + 1 gives 2, 3, 4, 4: the first three taps add one result each and the
        // fourth adds none, so its wait is already met. The 400 ms sleep spaces the taps.
        for (int i = 1; i <= 4; i++) {
            login.performClick();
            final int n = Math.min(i, 3) + 1;
            Device.await(() -> results.size() == n);
            Thread.sleep(400);
        }
        // Three 8 events, one for each tap that got a result; the fourth tap adds none.
        assertEquals(3, Collections.frequency(events, 8));
        // Index 3 holds the answer to the third tap, the successful 6000.
        assertEquals("6000", results.get(3).substring(0, 4));
        // After the success the button ends up disabled; the test waits for that before pressing
        // back.
        Device.await(() -> !login.isEnabled());
        page.get().onBackPressed();
        page.pause().stop().destroy();

        // Leaving a page without logging in cancels.
        page = Device.openPage(app, CtLoginActivity.class, null, (code, content, operator) -> results.add(code + " " + content));
        page.get().onBackPressed();
        Device.await(() -> results.size() == 5);
        // This is the fifth entry in the shared list, hence the wait for size 5.
        assertEquals("6002 fetch loginToken canceled", results.get(4));
    }
}
