/*
 * Robolectric test that builds a portrait and a landscape UI config, opens the login page and
 * checks the configured nav text, number colour, login button text, unchecked privacy box and
 * custom view click. It then clicks the privacy link, expecting a dialog whose WebView loads the
 * terms URL with mixed content blocked. Finally it rotates to landscape and expects the nav text
 * from the landscape config.
 */
package cn.jiguang.verifysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Configuration;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.auth.VerifyApi;

@RunWith(RobolectricTestRunner.class)
public class UiConfigTest {

    @Test
    public void thePageShowsWhatTheConfigSets() throws Exception {
        Device.configServer(null);
        Application app = Device.phone("46001");
        Device.init(app);
        final List<String> clicks = new ArrayList<>();
        TextView help = new TextView(app);
        help.setText("Help");
        JVerifyUIConfig portrait = new JVerifyUIConfig.Builder().setNavText("Sign in").setNumberColor(0xFFFF0000)
                .setLogBtnText("Go").setAppPrivacyOne("Terms", "https://example.com/terms")
                .addCustomView(help, false, (context, view) -> clicks.add("help")).build();
        JVerifyUIConfig landscape = new JVerifyUIConfig.Builder().setNavText("Landscape").build();
        // Portrait config first, landscape second; the check after rotation depends on the second
        // one being applied.
        VerifyApi.setUiConfigs(portrait, landscape);
        ActivityController<CtLoginActivity> page = Device.openPage(app, CtLoginActivity.class, null, null);
        CtLoginActivity activity = page.get();

        assertEquals("Sign in", ((TextView) ((ViewGroup) activity.findViewById(1002)).getChildAt(1)).getText().toString());
        assertEquals(0xFFFF0000, ((TextView) activity.findViewById(1005)).getCurrentTextColor());
        assertEquals("Go", ((TextView) ((ViewGroup) activity.findViewById(1007)).getChildAt(0)).getText().toString());
        assertEquals(R.drawable.umcsdk_uncheck_image,
                shadowOf(Device.privacyBox(activity).getBackground()).getCreatedFromResId());
        // Clicking the custom view runs the listener passed to addCustomView, so the list holds
        // exactly one entry.
        help.performClick();
        assertEquals("[help]", clicks.toString());

        Spanned privacy = (Spanned) ((TextView) activity.findViewById(1008)).getText();
        ClickableSpan[] links = privacy.getSpans(0, privacy.length(), ClickableSpan.class);
        assertTrue(privacy.toString().contains("Terms"));
        // The test expects the second clickable span to be the Terms link, as the loaded-URL check
        // below confirms.
        links[1].onClick(activity.findViewById(1008));
        // The WebView is searched for inside the decor view of the most recently shown dialog.
        WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        assertEquals("https://example.com/terms", shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        // Both the resource qualifiers and the configuration handed to the controller are switched
        // to landscape before the change is delivered.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        page.configurationChange(land);
        assertEquals("Landscape", ((TextView) ((ViewGroup) activity.findViewById(1002)).getChildAt(1)).getText().toString());
    }

    /**
     * Depth-first, pre-order search: the view itself if it matches, else the first match among its
     * children in order, else null. The instanceof check in the loop condition stops the loop for
     * leaf views.
     */
    private static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (null != found) {
                return found;
            }
        }
        return null;
    }
}
