/*
 * Shows a full-screen dialog with a navigation bar above a WebView that loads a privacy page. On
 * its first call, showWithConfig builds the layout once from the config (nav bar colour, title
 * style, return button), and it reapplies window flags on every show. loadContent works only after
 * that first show, since webView is created during that build. The return button stops loading and
 * cancels the dialog, and dismiss stops the WebView and loads about:blank.
 */
package cn.jiguang.verifysdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.http.AndroidUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class PrivacyPageDialog extends Dialog {
    private WebView webView;
    private TextView titleView;
    /**
     * Guards the one-time layout build; the content and WebView are reused across shows.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    public PrivacyPageDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * requestWindowFeature must run before setContentView, as Android requires, so the title bar
     * is removed first.
     */
    private void initWebView(JVerifyUIConfig config) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        setContentView(createContentLayout(config));
        AndroidUtils.configWebSettings(webView.getSettings());
        AndroidUtils.fixWebViewSecurity(webView);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webView.loadUrl(url);
                return true;
            }
        });
    }

    public void loadContent(String url, String title) {
        // webView is null until showWithConfig has run once, so calling this earlier throws
        // NullPointerException.
        webView.loadUrl(url);
        if (null != titleView) {
            titleView.setText(title);
        }
    }

    private ViewGroup createContentLayout(JVerifyUIConfig config) {
        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(Color.WHITE);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The nav bar is added first so it sits above the WebView in the vertical layout.
        contentLayout.addView(createNavBar(getContext(), config, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.stopLoading();
                cancel();
            }
        }));
        webView = new WebView(getContext());
        // The WebView fills the height left below the fixed-height bar.
        LinearLayout.LayoutParams webViewLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        contentLayout.addView(webView, webViewLayout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Lets the content be padded clear of the system bars when the window draws behind
            // them.
            contentLayout.setFitsSystemWindows(true);
        }
        return contentLayout;
    }

    private RelativeLayout createNavBar(Context context, JVerifyUIConfig config, View.OnClickListener listener) {
        RelativeLayout navBar = new RelativeLayout(context);
        // The bar has a fixed height of 49 dp.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LoginUIHelper.dpToPx(context, 49.0F));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        navBar.setLayoutParams(params);

        titleView = new TextView(context);
        // The title is capped at 300 dp and kept to one line, ellipsized at the end when it is
        // longer.
        titleView.setMaxWidth(LoginUIHelper.dpToPx(context, 300.0F));
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        titleView.setLayoutParams(titleParams);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getPrivacyNavTitleTextSize());
        navBar.addView(titleView);

        View returnBtn;
        navBar.setBackgroundColor(config.getPrivacyNavColor());
        titleView.setTextColor(config.getPrivacyNavTitleTextColor());
        titleView.getPaint().setFakeBoldText(config.isPrivacyNavTitleTextBold());
        // A configured return button is used as it is. Otherwise an ImageView is built, vertically
        // centred with a 12 dp left margin.
        if (null == (returnBtn = config.getPrivacyNavReturnBtn())) {
            returnBtn = new ImageView(context);
            RelativeLayout.LayoutParams returnBtnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            returnBtnParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            returnBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            returnBtnParams.setMargins(LoginUIHelper.dpToPx(context, 12.0F), 0, 0, 0);
            returnBtn.setLayoutParams(returnBtnParams);
            returnBtn.setBackgroundColor(Color.TRANSPARENT);
            String returnBtnPath = config.getPrivacyNavReturnBtnPath();
            // A null or empty path falls back to a default drawable name.
            if (TextUtils.isEmpty(returnBtnPath)) {
                returnBtnPath = "umcsdk_return_bg";
            }
            // The path is first tried as a file; if no drawable comes back, it is resolved as a
            // drawable resource name.
            Drawable dr = AndroidUtils.getDrawableFromFile(returnBtnPath);
            if (dr != null) {
                ((ImageView) returnBtn).setImageDrawable(dr);
            } else {
                int draId = AndroidUtils.getDrawableId(context, returnBtnPath);
                ((ImageView) returnBtn).setImageResource(draId);
            }
            ((ImageView) returnBtn).setScaleType(ImageView.ScaleType.CENTER_CROP);
            returnBtn.setClickable(true);
        } else {
            // addView throws IllegalStateException for a view that still has a parent, as when the
            // same configured button was used in an earlier dialog.
            ViewParent parent = returnBtn.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(returnBtn);
            }
        }
        // The listener is set on configured buttons too, replacing any listener they already had.
        if (listener != null) {
            returnBtn.setOnClickListener(listener);
        }
        navBar.addView(returnBtn);
        return navBar;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (null != webView) {
            // After closing, loading stops and a blank page replaces the content.
            webView.stopLoading();
            webView.loadUrl("about:blank");
        }
    }

    public void showWithConfig(JVerifyUIConfig config) {
        // getAndSet lets only the first call build the layout, so config changes to the nav bar
        // and return button take effect only on the first show.
        if (!initialized.getAndSet(true)) {
            initWebView(config);
        }
        // Window flags are reapplied from the given config on every show.
        LoginUIHelper.applyWindowFlags(getWindow(),
                config.isPrivacyStatusBarHidden(),
                config.isPrivacyStatusBarTransparent(),
                config.isNavTransparent(),
                config.isPrivacyStatusBarColorWithNav(),
                false,
                config.isPrivacyStatusBarDarkMode(),
                config.isPrivacyVirtualButtonTransparent(),
                config.getPrivacyNavColor());
        super.show();
    }
}
