/*
 * Runs a full China Mobile login with the page listener. It waits for the SDK to start the page,
 * builds it, checks its texts, ticks the privacy box and taps view 1007, then checks the 6000
 * result, the token's carrier and the page events. A second login whose page is never tapped must
 * end as 6002.
 */
package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cmic.sso.sdk.activity.LoginAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import cn.jiguang.verifysdk.auth.VerifyApi;

@RunWith(RobolectricTestRunner.class)
public class CmPageTest {

    @Test
    public void chinaMobilePageIsOverlaidAndRelaysTheLoginTap() throws Exception {
        Device.configServer(null);
        final Application app = Device.phone("46000");
        Device.init(app);
        final List<Integer> events = new ArrayList<>();
        final List<String> results = new ArrayList<>();
        VerifyApi.loginAuthWithPageListener(app, true, (code, content, operator) -> results.add(code + "|" + content),
                (code, msg) -> events.add(code));
        final Intent[] intent = new Intent[1];
        // The SDK starts the page itself, so the test takes the intent it asked for and builds
        // that activity.
        Device.await(() -> null != (intent[0] = shadowOf(app).getNextStartedActivity()));
        ActivityController<LoginAuthActivity> page = Robolectric.buildActivity(LoginAuthActivity.class, intent[0]).setup();
        Activity activity = page.get();
        // The masked form of the line number 18812348888 set by Device.phone, with the first three
        // and last four digits kept.
        assertEquals("188****8888", ((TextView) activity.findViewById(1005)).getText().toString());
        assertEquals("中国移动提供认证服务", ((TextView) activity.findViewById(1006)).getText().toString());
        CheckBox box = (CheckBox) ((ViewGroup) activity.findViewById(1009)).getChildAt(0);
        box.performClick();
        activity.findViewById(1007).performClick();
        Device.await(() -> !results.isEmpty());
        String[] r = results.get(0).split("\\|");
        assertEquals("6000", r[0]);
        // The result's content is an encrypted token; decrypting it with the app key shows which
        // carrier served the login.
        assertEquals("CM", Device.decrypt(r[1]).getString("carrier"));
        Device.await(activity::isFinishing);
        page.pause().stop().destroy();
        // The page listener must have seen exactly these codes, in this order, once the page is
        // destroyed.
        assertEquals("[2, 6, 8, 1]", events.toString());

        // A second login, closed without logging in, is cancelled.
        Device.openPage(app, LoginAuthActivity.class, null, (code, content, operator) -> results.add(code + "|" + content));
        VerifyApi.prefetchPhoneNumber();
        Device.await(() -> results.size() == 2);
        assertEquals("6002|fetch loginToken canceled", results.get(1));
    }
}
