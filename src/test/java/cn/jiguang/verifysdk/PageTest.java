package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import cn.jiguang.verifysdk.api.LoginSettings;
import cn.jiguang.verifysdk.auth.VerifyApi;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    @Test
    public void chinaUnicomPageLogsInOnceThePrivacyBoxIsTicked() throws Exception {
        Device.configServer(null);
        final Application app = Device.phone("46001");
        Device.init(app);
        final List<Integer> events = new ArrayList<>();
        final List<String> results = new ArrayList<>();
        LoginSettings settings = new LoginSettings();
        settings.setAuthPageEventListener((code, msg) -> events.add(code));
        VerifyApi.loginAuthWithSettings(app, settings, (code, content, operator) -> results.add(code + "|" + content));
        final Intent[] intent = new Intent[1];
        Device.await(() -> null != (intent[0] = shadowOf(app).getNextStartedActivity()));
        ActivityController<CtLoginActivity> page = Robolectric.buildActivity(CtLoginActivity.class, intent[0]).setup();
        CtLoginActivity activity = page.get();
        assertEquals("188****8888", ((TextView) activity.findViewById(1005)).getText().toString());
        assertEquals("中国联通提供认证服务", ((TextView) activity.findViewById(1006)).getText().toString());
        assertTrue(((TextView) activity.findViewById(1008)).getText().toString().contains("联通统一认证服务条款"));

        activity.findViewById(1007).performClick();
        CheckBox box = (CheckBox) ((ViewGroup) activity.findViewById(1009)).getChildAt(0);
        box.performClick();
        activity.findViewById(1007).performClick();
        Device.await(() -> !results.isEmpty());
        String[] r = results.get(0).split("\\|");
        assertEquals("6000", r[0]);
        assertEquals("login", Device.decrypt(r[1]).getString("type"));
        Device.await(activity::isFinishing);
        page.pause().stop().destroy();
        assertEquals("[2, 6, 8, 1]", events.toString());
    }
}
