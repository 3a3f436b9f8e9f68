/*
 * Runs each ExampleApp step in turn under Robolectric and, after each one, waits for its answer to
 * reach ExampleApp.answers before the next step starts. The size of the list therefore counts the
 * finished steps. For the page step it takes the Intent the app started and builds CtLoginActivity
 * from it. It then ticks the privacy box and taps the login button, and waits for both the login
 * answer and the page to finish before the SMS step.
 */
package cn.jiguang.verifysdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.jiguang.verifysdk.CtLoginActivity;
import cn.jiguang.verifysdk.Device;

/**
 * Hosts ExampleApp under Robolectric on a China Unicom phone ("46001", 4G mobile data, line
 * 18812348888), with the config stand-in serving the sample config; plays the user on the page.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        Device.configServer(null);
        Application app = Device.phone("46001");
        System.out.println("app key: " + ExampleApp.appKey(app));
        ExampleApp.init(app);
        // Callbacks arrive asynchronously, so waiting for the count to reach 1 keeps the answers
        // in step order.
        Device.await(() -> ExampleApp.answers.size() == 1);
        ExampleApp.numberToken(app);
        Device.await(() -> ExampleApp.answers.size() == 2);
        ExampleApp.preLogin(app);
        Device.await(() -> ExampleApp.answers.size() == 3);

        ExampleApp.loginWithPage(app);
        final Intent[] page = new Intent[1];
        // The one-element array lets the lambda hand out the Intent. getNextStartedActivity
        // removes what it returns, so the Intent is read only once.
        Device.await(() -> null != (page[0] = shadowOf(app).getNextStartedActivity()));
        ActivityController<CtLoginActivity> controller = Robolectric.buildActivity(CtLoginActivity.class, page[0]).setup();
        CtLoginActivity activity = controller.get();
        Device.privacyBox(activity).performClick();
        // 1007 is the login button id in R.id, tapped only after the privacy box is ticked.
        activity.findViewById(1007).performClick();
        Device.await(() -> ExampleApp.answers.stream().anyMatch(a -> a.startsWith("login:")));
        Device.await(activity::isFinishing);
        // The page is taken through pause, stop and destroy before the SMS step begins.
        controller.pause().stop().destroy();

        ExampleApp.smsCode(app, "18812348888");
        Device.await(() -> ExampleApp.answers.stream().anyMatch(a -> a.startsWith("sms:")));
    }
}
