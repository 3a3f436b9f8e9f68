/*
 * Builds a one-tap login authorization screen in code from the JVerifyUIConfig registered for a
 * page id, then drives that screen's state while it is shown. initUi must run first. It styles the
 * window and picks a background, trying video, then GIF, then image, then plain white. It adds a
 * navigation bar or sizes the window as a dialog, then fills a body layout with the logo, phone
 * number, slogan, login button, privacy text, checkbox and the config's custom views. The login
 * button, loading view, root layout and video view are kept in fields, so later calls such as
 * showLoading, hideLoading, setLoginEnabled, resetLoading, pauseVideo/resumeVideo and
 * removeCustomViews act on the views initUi built. Whether the login button is enabled depends on
 * three things together: the checkbox state, the loginDisabled flag and the hint-toast setting.
 */
package cn.jiguang.verifysdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.auth.VerifyTokenManager;
import cn.jiguang.verifysdk.http.AndroidUtils;
import cn.jiguang.verifysdk.http.Logger;
import cn.jiguang.verifysdk.request.CustomViewListener;
import cn.jiguang.verifysdk.request.UiConfig;

import java.util.List;

/**
 * Each instance renders one page. Its view fields are filled during initUi, so the public state
 * methods assume initUi has already run on the same instance.
 */
public class LoginUIHelper {

    /**
     * Shown as-is in the number field; nothing here formats or masks it.
     */
    private String phoneNumber;
    /**
     * Container built by createLoginButton and assigned in createLoginArea. It is null until
     * initUi reaches the login area, and showLoading, hideLoading and setLoginEnabled dereference
     * it without a check.
     */
    private RelativeLayout loginButton;
    /**
     * When true, checking the box does not enable the login button. setLoginEnabled rewrites it,
     * so later checkbox toggles follow the last explicit call.
     */
    private boolean loginDisabled;
    /**
     * Handles clicks on both the login button and the navigation bar's back button. The two can be
     * told apart by view id: R.id.login_button and R.id.return_btn.
     */
    private View.OnClickListener clickListener;
    /**
     * Only the checkbox's starting state; later toggles are not written back to this field.
     */
    private boolean checkboxChecked;
    /**
     * Outer listener, called after this class has updated the button state and the checkbox image
     * on every toggle.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener;
    /**
     * The activity's content view; removeCustomViews empties it.
     */
    private RelativeLayout rootLayout;
    private JVerifyUIConfig config;
    private CustomViewListener customListener;
    /**
     * Built-in spinner placed inside the login button. It stays null when the config supplies its
     * own loading view, and every loading method branches on that.
     */
    private LoadingView loadingView;
    private Operator operator;
    /**
     * Non-null only when a background video path is configured, so pauseVideo and resumeVideo do
     * nothing otherwise.
     */
    private CustomVideoView videoView;

    /**
     * Chooses the slogan text, the carrier agreement link text, its address and the dialog title.
     * OPERATOR_TEST_UI matches none of those branches, so it gets no slogan, an empty link text
     * and address, and the generic dialog title.
     */
    public enum Operator {
        OPERATOR_CU, OPERATOR_CT, OPERATOR_CM, OPERATOR_TEST_UI
    }

    /**
     * Only stores the flags and callbacks and fetches the config for authPageId; no view exists
     * until initUi is called.
     */
    public LoginUIHelper(Operator operator, String number, boolean checked, int authPageId, boolean loginDisabled,
                         View.OnClickListener loginBtnClickListener,
                         CompoundButton.OnCheckedChangeListener checkedListener) {
        this.phoneNumber = number;
        this.operator = operator;
        this.clickListener = loginBtnClickListener;
        this.checkboxChecked = checked;
        this.checkedListener = checkedListener;
        this.loginDisabled = loginDisabled;
        this.config = VerifyTokenManager.getInstance().getUiConfig(authPageId);
    }

    public JVerifyUIConfig getConfig() {
        return this.config;
    }

    /**
     * 加载UI
     */
    public boolean initUi(Activity context) {
        // Translucent navigation is switched on first so that applyWindowFlags can clear it again
        // when the virtual buttons should be fully transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        applyWindowFlags(context.getWindow(), config.isStatusBarHidden(), config.isStarusBarTransparent(),
                config.isNavTransparent(),
                config.isStatusBarColorWithNav(), config.isDialogMode(),
                config.isStatusBarDarkMode(), config.isVirtualButtonTransparent(), config.getNavColor());
        // Root view that becomes the content view. The background, navigation bar and body are all
        // children of it or drawn on it.
        rootLayout = new RelativeLayout(context);
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        // Background precedence: the first source that succeeds sets backgroundSet and blocks the
        // later ones. Each source has its own try, so an exception in the video branch before the
        // flag is set lets the GIF and then the image still be tried.
        boolean backgroundSet = false;
        try {
            String videoPath = config.getAuthBGVideoPath();
            if (!backgroundSet && !TextUtils.isEmpty(videoPath)) {
                // The application context is passed to both the view and setupVideoView, so the
                // video view and its player setup do not hold the activity itself.
                videoView = new CustomVideoView(context.getApplicationContext());
                videoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                setupVideoView(videoView, context.getApplicationContext(), videoPath, config.getAuthBGVideoImgPath());
                rootLayout.addView(videoView);
                backgroundSet = true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            String gifPath = config.getAuthBGGifPath();
            if (!backgroundSet && !TextUtils.isEmpty(gifPath)) {
                GifImageView gifImageView = new GifImageView(context.getApplicationContext());
                // The GIF path is resolved as a drawable resource name, not as a file path.
                gifImageView.setGifImage(AndroidUtils.getDrawableId(context, gifPath));
                gifImageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                rootLayout.addView(gifImageView);
                backgroundSet = true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            String authBGImgPath = config.getAuthBGImgPath();
            // This block also runs when the video or GIF already won. In that case the else branch
            // paints the root white behind that full-size view.
            if (!backgroundSet && !TextUtils.isEmpty(authBGImgPath)) {
                // A file path is tried first. Only when no drawable is loaded from it is the same
                // string treated as a drawable resource name.
                Drawable drawable = AndroidUtils.getDrawableFromFile(authBGImgPath);
                if (null != drawable) {
                    rootLayout.setBackgroundDrawable(drawable);
                } else {
                    int bgResId = AndroidUtils.getDrawableId(context, authBGImgPath);
                    rootLayout.setBackgroundResource(bgResId);
                }
                backgroundSet = true;
            } else {
                rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            }
        } catch (Throwable t) {
            // Any failure while loading the image falls back to the same white background used
            // when no image is configured.
            rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        context.setContentView(rootLayout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // With fitsSystemWindows the root is padded by the system bar insets, so the
            // navigation bar is not drawn under a visible status bar.
            rootLayout.setFitsSystemWindows(true);
        }
        rootLayout.setClipToPadding(true);
        try {
            RelativeLayout navBar = null;
            // In dialog mode no navigation bar is created and navBar stays null. addNavCustomViews
            // then skips every item meant for the bar.
            if (!config.isDialogMode()) {
                applyFullScreenWindow(context);
                navBar = createNavBar(context, config, clickListener);
                rootLayout.addView(navBar);
            } else {
                applyDialogSize(context, config);
            }

            RelativeLayout body = new RelativeLayout(context);
            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.
                    LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // When no view with id nav_bar exists (dialog mode), RelativeLayout ignores this rule
            // and the body starts at the top of the root.
            layoutParam.addRule(RelativeLayout.BELOW, R.id.nav_bar);
            body.setLayoutParams(layoutParam);
            rootLayout.addView(body);

            // Navigation custom views are added here, after the bar exists, while the body's own
            // custom views are added only after the built-in widgets.
            addNavCustomViews(context, navBar, config);

            body.addView(createLogo(context, config));
            body.addView(createLoginArea(context, loginDisabled));
            body.addView(createPrivacyView(context, config, operator));
            // Keeps the login button and checkbox image in step with each toggle, then forwards
            // the change to the outer checkedListener.
            body.addView(createCheckboxView(context, checkboxChecked, config, new CompoundButton
                    .OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final Context context = buttonView.getContext();
                    // Zero means no image resource was picked. When a file drawable was applied
                    // instead, the background is left untouched.
                    int id = 0;
                    if (isChecked) {
                        // Checking enables login only when the hint toast is off and login was not
                        // disabled from outside. With the hint toast on, the button stays
                        // clickable so a toast can prompt the user.
                        if (!config.isEnableHintToast() && !loginDisabled) {
                            loginButton.setEnabled(true);
                        }

                        // Image lookup: a file drawable replaces the button drawable; otherwise
                        // the path is used as a resource name; if that throws, the built-in
                        // checked image is used.
                        try {
                            String checkedImgPath = config.getCheckedImgPath();
                            Drawable drawable = AndroidUtils.getDrawableFromFile(checkedImgPath);
                            if (null != drawable) {
                                buttonView.setButtonDrawable(drawable);
                            } else {
                                id = AndroidUtils.getDrawableId(context, checkedImgPath);
                            }
                        } catch (Exception e) {
                            id = AndroidUtils.getDrawableId(context, "umcsdk_check_image");
                        }
                        AuthPageEventSender.sendPageEvent(6, "checkbox checked.");
                    } else {
                        // Unchecking disables the button whatever loginDisabled says, unless the
                        // hint toast is on.
                        if (!config.isEnableHintToast()) {
                            loginButton.setEnabled(false);
                        }

                        try {
                            String checkUncheckImgPath = config.getUncheckedImgPath();
                            Drawable drawable = AndroidUtils.getDrawableFromFile(checkUncheckImgPath);
                            if (null != drawable) {
                                buttonView.setButtonDrawable(drawable);
                            } else {
                                id = AndroidUtils.getDrawableId(context, checkUncheckImgPath);
                            }
                        } catch (Exception e) {
                            id = AndroidUtils.getDrawableId(context, "umcsdk_uncheck_image");
                        }
                        AuthPageEventSender.sendPageEvent(7, "checkbox unchecked.");
                    }
                    // The resource is applied as the background, the same slot createCheckboxView
                    // uses for the initial image.
                    if (id != 0) {
                        buttonView.setBackgroundResource(id);
                    }
                    // Called last, so the outer listener already sees the updated enabled state of
                    // the login button.
                    if (null != checkedListener) {
                        checkedListener.onCheckedChanged(buttonView, isChecked);
                    }
                }
            }));

            // The listener's current value is captured here, so setCustomListener has to be called
            // before initUi to take effect on body custom views.
            addCustomViews(body, config, customListener);
            // Added last, so the custom loading view is drawn above every other body child.
            addLoadingCustomView(body, config);
        } catch (Throwable t) {
            // Any failure while building widgets makes initUi return false. The partly built root
            // is still the activity's content view.
            Logger.error("LoginUIHelper", "UI资源加载异常 :" + t.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Configures full-screen mode, status bar colour, status bar icon contrast and navigation bar
     * transparency from plain flags. It needs no instance state.
     */
    public static void applyWindowFlags(Window window, boolean isStatusBarHidden, boolean isStatusBarTransparent,
                                        boolean isNavTransparent, boolean isStatusBarColorWithNav, boolean isDialogMode,
                                        boolean isStatusBarDarkMode, boolean isVirtualButtonTransparent, int navColor) {
        // FLAG_FULLSCREEN hides the status bar; clearing it restores a status bar that an earlier
        // page hid.
        if (isStatusBarHidden) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The translucent status flag is cleared first, so only the branch below can add it
            // back.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // The status bar goes transparent when that is asked for directly, or when a transparent
        // navigation bar should share its colour outside dialog mode. API 21+ draws it with colour
        // TRANSPARENT; API 19–20 can only use the translucent flag.
        if (isStatusBarTransparent || (isNavTransparent && isStatusBarColorWithNav && !isDialogMode)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);//透明
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Outside dialog mode the status bar takes the navigation bar colour; without syncing
            // it turns black. In dialog mode with syncing requested, the colour is left as it was.
            if (isStatusBarColorWithNav && !isDialogMode) {
                window.setStatusBarColor(navColor);//同步navbar颜色
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } else if (!isStatusBarColorWithNav) {
                window.setStatusBarColor(Color.BLACK);//黑色背景
            }
        }

        // Read-modify-write keeps every other system UI flag already set on the decor view.
        int systemUiVisibilityFlags = window.getDecorView().getSystemUiVisibility();
        // 设置状态栏字体颜色
        if (isStatusBarDarkMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // LIGHT_STATUS_BAR asks for dark status bar icons, readable on a light bar; it exists
            // only from API 23, hence the version check.
            systemUiVisibilityFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            window.getDecorView().setSystemUiVisibility(systemUiVisibilityFlags);
        } else if (!isStatusBarDarkMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            systemUiVisibilityFlags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            window.getDecorView().setSystemUiVisibility(systemUiVisibilityFlags);
        }
        // For transparent virtual buttons, the translucent flag that initUi added is removed and
        // the bar is given a transparent colour. LAYOUT_HIDE_NAVIGATION then lets content extend
        // behind the buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isVirtualButtonTransparent) {
            /*底部虚拟按键透传*/
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.TRANSPARENT);
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    /**
     * Sizes the window as a floating dialog. Width and height are converted from dp; -1 and -2
     * pass through dpToPx as MATCH_PARENT and WRAP_CONTENT. For example, a width of 300 at density
     * 3.0 becomes 900 px.
     */
    private void applyDialogSize(Activity context, JVerifyUIConfig config) {
        Window window = context.getWindow();
        if (null != window) {
            window.setDimAmount(config.getDimAmount());
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = dpToPx(context.getApplicationContext(), config.getDialogWidth());
            lp.height = dpToPx(context.getApplicationContext(), config.getDialogHeight());
            lp.x = dpToPx(context, config.getDialogOffsetX());
            // Bottom gravity ignores the vertical offset; only the centered placement applies it
            // as a shift from the center.
            if (config.isDialogBottom()) {
                lp.gravity = Gravity.BOTTOM;
            } else {
                lp.gravity = Gravity.CENTER | Gravity.CENTER_VERTICAL;
                lp.y = dpToPx(context, config.getDialogOffsetY());
            }
            window.setAttributes(lp);
        }
    }

    /**
     * Resets the window attributes to fill the screen at the origin, so a window left sized as a
     * dialog covers the whole screen again. Removing the window background leaves the root's
     * background as the only one drawn.
     */
    private void applyFullScreenWindow(Activity context) {
        context.getWindow().setBackgroundDrawable(null);
        Window window = context.getWindow();
        if (null != window) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.x = 0;
            lp.y = 0;
            lp.gravity = Gravity.CENTER;
            window.setAttributes(lp);
        }
    }

    /**
     * Builds a 49 dp bar pinned to the top of its parent, holding a back button and a centered
     * title. It is given id nav_bar because the body and several widgets position themselves below
     * that id.
     */
    static RelativeLayout createNavBar(Context context, JVerifyUIConfig config,
                                       View.OnClickListener backClickListener) {
        RelativeLayout navBar = new RelativeLayout(context);
        RelativeLayout.LayoutParams navBarLp = new RelativeLayout.LayoutParams(RelativeLayout
                .LayoutParams.MATCH_PARENT, dpToPx(context, 49));
        navBarLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        navBar.setLayoutParams(navBarLp);

        ImageButton returnBtn = new ImageButton(context);
        RelativeLayout.LayoutParams LP = new RelativeLayout.LayoutParams(dpToPx(context,
                config.getNavReturnBtnWidth()), dpToPx(context, config.getNavReturnBtnHeight()));
        int offsetX = config.getNavReturnBtnOffsetX();
        int offsetY = config.getNavReturnBtnOffsetY();
        int rightOffsetX = config.getNavReturnBtnRightOffsetX();
        // A vertical offset of -1 means unset: the button is centered vertically and its top
        // margin becomes 0.
        if (config.getNavReturnBtnOffsetY() == -1) {
            offsetY = 0;
            LP.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        }
        // A right offset of -1 keeps the button on the left with offsetX as its left margin. Any
        // other value pins it to the right and drops offsetX; for example, a right offset of 12
        // gives margins (0, offsetY, 12 dp, 0).
        if (config.getNavReturnBtnRightOffsetX() == -1) {
            rightOffsetX = 0;
            LP.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        } else {
            offsetX = 0;
            LP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        }
        LP.setMargins(dpToPx(context, offsetX), dpToPx(context, offsetY), dpToPx(context, rightOffsetX), 0);
        returnBtn.setLayoutParams(LP);
        if (null != backClickListener) {
            returnBtn.setOnClickListener(backClickListener);
        }
        returnBtn.setId(R.id.return_btn);
        returnBtn.setBackgroundColor(Color.TRANSPARENT);
        // GONE removes the button from layout, while the centered title keeps its place.
        if (config.isNavReturnBtnHidden()) {
            returnBtn.setVisibility(View.GONE);
        }

        TextView titleView = new TextView(context);
        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        titleView.setLayoutParams(titleLp);
        // Text size is read in sp, so it follows the user's font scale.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getNavTextSize());
        titleView.getPaint().setFakeBoldText(config.isNavTextBold());
        navBar.addView(returnBtn);
        navBar.addView(titleView);
        navBar.setId(R.id.nav_bar);
        // The configured colour is set first and is overridden further down when the bar is
        // transparent.
        navBar.setBackgroundColor(config.getNavColor());
        titleView.setText(config.getNavText());
        titleView.setTextColor(config.getNavTextColor());
        int id = 0;

        // A file drawable becomes the button's background. A resource name becomes its image
        // instead, and an exception falls back to the built-in return image.
        try {
            String navReturnImgPath = config.getNavReturnImgPath();
            Drawable drawable = AndroidUtils.getDrawableFromFile(navReturnImgPath);
            if (null != drawable) {
                returnBtn.setBackgroundDrawable(drawable);
            } else {
                id = AndroidUtils.getDrawableId(context, navReturnImgPath);
            }
        } catch (Exception e) {
            id = AndroidUtils.getDrawableId(context, "umcsdk_return_bg");
        }

        if (id != 0) {
            returnBtn.setImageResource(id);
        }
        // CENTER_CROP affects only the image set through setImageResource, not a background
        // drawable.
        returnBtn.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (config.isNavTransparent()) {
            navBar.setBackgroundColor(Color.TRANSPARENT);
        }
        if (config.isNavHidden()) {
            navBar.setVisibility(View.GONE);
        }
        return navBar;
    }

    /**
     * Creates the logo with the same positioning rules as the other widgets. A horizontal offset
     * of -1 centers it; a bottom offset other than -1 anchors it to the bottom and drops the top
     * offset.
     */
    private ImageView createLogo(Context context, JVerifyUIConfig config) {
        ImageView logoImgView = new ImageView(context);
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(dpToPx(context,
                config.getLogoWidth()), dpToPx(
                context, config.getLogoHeight()));
        int offsetX = config.getLogoOffsetX();
        int offsetY = config.getLogoOffsetY();
        int offsetBottomY = config.getLogoOffsetBottomY();
        if (config.getLogoOffsetX() != -1) {
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        } else {
            offsetX = 0;
            logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        }
        if (config.getLogoOffsetBottomY() != -1) {
            //使用底部定位
            offsetY = 0;
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            offsetBottomY = 0;
            logoParams.addRule(RelativeLayout.BELOW, R.id.nav_bar);
        }
        logoParams.setMargins(dpToPx(context, offsetX), dpToPx(context, offsetY), 0,
                dpToPx(context, offsetBottomY));
        logoImgView.setLayoutParams(logoParams);
        logoImgView.setId(R.id.logo_img);
        // INVISIBLE rather than GONE keeps the logo's space in the layout.
        if (config.isLogoHidden()) {
            logoImgView.setVisibility(View.INVISIBLE);
            return logoImgView;
        } else {
            // The app icon is the default when no logo name is configured.
            Drawable appIcon = AndroidUtils.getAppIcon(context);
            int id = 0;
            String logoImgPath = config.getLogoResName();
            if (!TextUtils.isEmpty(logoImgPath)) {
                // The name is tried as a drawable resource first. If that lookup throws, the same
                // string is read as a file path.
                try {
                    id = AndroidUtils.getDrawableId(context, logoImgPath);
                    appIcon = context.getResources().getDrawable(id);
                } catch (Throwable t) {
                    Logger.trace("LoginUIHelper", "logo Image :" + logoImgPath + " not found, error is:" + t);
                    appIcon = AndroidUtils.getDrawableFromFile(logoImgPath);
                }
            }
            // Precedence is resource id, then the drawable from a file or the app icon. With
            // neither, NotFoundException propagates and initUi returns false.
            if (id != 0) {
                logoImgView.setBackgroundResource(id);
            } else if (null != appIcon) {
                logoImgView.setBackgroundDrawable(appIcon);
            } else {
                throw new Resources.NotFoundException("app icon resource not found ");
            }
        }

        return logoImgView;
    }

    /**
     * Full-size container for the number, slogan and login button. The loginButton field is
     * assigned here, before createCheckboxView needs it.
     */
    private RelativeLayout createLoginArea(Context context, boolean isDisableLogin) {
        RelativeLayout loginArea = new RelativeLayout(context);
        loginArea.setId(R.id.login_area);
        RelativeLayout.LayoutParams valueLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        valueLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        loginArea.setLayoutParams(valueLp);
        loginArea.addView(createNumberView(context));
        loginArea.addView(createSloganView(context, config, operator));
        loginButton = createLoginButton(context, config, isDisableLogin, clickListener);
        // The built-in loading view is added inside the button only when the config has no custom
        // loading view, so loadingView stays null otherwise.
        if (null == config.getCustomLoadingView()) {
            //未设置自定义loading视图，设置默认loading进度条
            loadingView = createLoadingView(context);
            loginButton.addView(loadingView);
        }
        loginArea.addView(loginButton);
        return loginArea;
    }

    /**
     * Fixed-size text view for the phone number. An X offset of -1 centers it and a bottom offset
     * other than -1 anchors it to the bottom; e.g. a bottom offset of 200 gives margins (offsetX,
     * 0, 0, 200 dp).
     */
    private TextView createNumberView(Context context) {
        TextView numberView = new TextView(context);
        RelativeLayout.LayoutParams NVLP = new RelativeLayout.LayoutParams(dpToPx(context,
                config.getNumberFieldWidth()),
                dpToPx(context, config.getNumberFieldHeight()));
        int offsetX = config.getNumberOffsetX();
        int offsetY = config.getNumFieldOffsetY();
        int offsetBottomY = config.getNumberFieldOffsetBottomY();
        if (config.getNumberOffsetX() != -1) {
            NVLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            offsetX = 0;
            NVLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        if (config.getNumberFieldOffsetBottomY() != -1) {
            //使用底部定位
            offsetY = 0;
            NVLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            offsetBottomY = 0;
            NVLP.addRule(RelativeLayout.BELOW, R.id.nav_bar);
        }
        NVLP.setMargins(dpToPx(context, offsetX), dpToPx(context, offsetY), 0,
                dpToPx(context, offsetBottomY));
        numberView.setGravity(Gravity.CENTER);
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getNumberSize());
        numberView.setText(phoneNumber);
        numberView.setId(R.id.number_field);
        numberView.setTextColor(config.getNumberColor());
        numberView.setLayoutParams(NVLP);
        numberView.getPaint().setFakeBoldText(config.isNumberTextBold());
        return numberView;
    }

    /**
     * The slogan is sized to its text. Unlike the other widgets, it is anchored to the parent's
     * top rather than below nav_bar when no bottom offset is set.
     */
    private TextView createSloganView(Context context, JVerifyUIConfig config, Operator operator) {
        TextView subSloganView = new TextView(context);
        RelativeLayout.LayoutParams SVLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        int offsetX = config.getSloganOffsetX();
        int offsetY = config.getSloganOffsetY();
        int offsetBottomY = config.getSloganBottomOffsetY();
        if (config.getSloganOffsetX() != -1) {
            SVLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            offsetX = 0;
            SVLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        if (config.getSloganBottomOffsetY() != -1) {
            //使用底部定位
            offsetY = 0;
            SVLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            offsetBottomY = 0;
            SVLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        SVLP.setMargins(dpToPx(context, offsetX), dpToPx(context, offsetY), 0, dpToPx(context, offsetBottomY));
        subSloganView.setLayoutParams(SVLP);
        subSloganView.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getSloganTextSize());
        subSloganView.setTextColor(config.getSloganTextColor());
        subSloganView.setId(R.id.sub_slogan);

        // OPERATOR_TEST_UI matches no branch, so the slogan has no text.
        if (operator == Operator.OPERATOR_CU) {
            subSloganView.setText("中国联通提供认证服务");
        } else if (operator == Operator.OPERATOR_CT) {
            subSloganView.setText("天翼账号提供认证服务");
        } else if (operator == Operator.OPERATOR_CM) {
            subSloganView.setText("中国移动提供认证服务");
        }

        if (config.isSloganHidden()) {
            subSloganView.setVisibility(View.GONE);
        }
        subSloganView.getPaint().setFakeBoldText(config.isSloganTextBold());
        return subSloganView;
    }

    /**
     * Builds the login button as a RelativeLayout with centered text and a configurable
     * background. Its starting enabled state is !isDisable, which createCheckboxView may override
     * right after.
     */
    private RelativeLayout createLoginButton(Context context, JVerifyUIConfig config, boolean isDisable,
                                             View.OnClickListener clickListener) {
        RelativeLayout loginButtonLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams LBLP = new RelativeLayout.LayoutParams(dpToPx(context, config.getLogBtnWidth()),
                dpToPx(context, config.getLogBtnHeight()));
        int offsetX = config.getLogBtnOffsetX();
        int offsetY = config.getLogBtnOffsetY();
        int offsetBottomY = config.getLogBtnBottomOffsetY();

        if (config.getLogBtnOffsetX() != -1) {
            LBLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            offsetX = 0;
            LBLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        if (config.getLogBtnBottomOffsetY() != -1) {
            //使用底部定位
            offsetY = 0;
            LBLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            offsetBottomY = 0;
            LBLP.addRule(RelativeLayout.BELOW, R.id.nav_bar);
        }
        LBLP.setMargins(dpToPx(context, offsetX), dpToPx(context, offsetY), 0, dpToPx(context, offsetBottomY));
        loginButtonLayout.setLayoutParams(LBLP);
        loginButtonLayout.setId(R.id.login_button);
        RelativeLayout.LayoutParams btnTextLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnTextLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        TextView loginBtnTextView = new TextView(context);
        loginBtnTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getLogBtnTextSize());
        loginBtnTextView.setLayoutParams(btnTextLp);
        loginBtnTextView.setText(config.getLogBtnText());
        loginBtnTextView.setTextColor(config.getLogBtnTextColor());
        loginBtnTextView.getPaint().setFakeBoldText(config.isLogBtnTextBold());
        loginButtonLayout.addView(loginBtnTextView);

        // Background lookup follows the usual order: file, then resource name, then the built-in
        // button background when an exception occurs.
        int id = 0;
        try {
            String loginBtnBackgroundPath = config.getLogBtnBackgroundPath();
            Drawable drawable = AndroidUtils.getDrawableFromFile(loginBtnBackgroundPath);
            if (null != drawable) {
                loginButtonLayout.setBackgroundDrawable(drawable);
            } else {
                id = AndroidUtils.getDrawableId(context, loginBtnBackgroundPath);
            }
        } catch (Throwable e) {
            id = AndroidUtils.getDrawableId(context, "umcsdk_login_btn_bg");
        }

        if (id != 0) {
            loginButtonLayout.setBackgroundResource(id);
        }
        if (null != clickListener) {
            loginButtonLayout.setOnClickListener(clickListener);
        }
        loginButtonLayout.setEnabled(!isDisable);

        return loginButtonLayout;
    }

    /**
     * Spinner anchored to the right edge of the login button, vertically centered with a 12 dp
     * right margin. It stays GONE until showLoading.
     */
    private LoadingView createLoadingView(Context context) {
        LoadingView loadingView = new LoadingView(context);
        int id = AndroidUtils.getDrawableId(context, "umcsdk_load_dot_white");
        loadingView.setBackgroundResource(id);
        loadingView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams horProgLP = new RelativeLayout.LayoutParams(RelativeLayout
                .LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        horProgLP.addRule(RelativeLayout.CENTER_VERTICAL);
        horProgLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        horProgLP.rightMargin = dpToPx(context, 12f);
        loadingView.setLayoutParams(horProgLP);
        return loadingView;
    }

    /**
     * Builds the agreement text: an optional prefix, the carrier agreement name, up to two app
     * clause names with joining words, and a suffix. Each name is a tappable link that opens a
     * shared in-app page dialog.
     */
    private View createPrivacyView(Context context, JVerifyUIConfig config, Operator operator) {
        TextView tvPrivacy = new TextView(context);
        RelativeLayout.LayoutParams protocolParams = new RelativeLayout.LayoutParams(dpToPx(context, config
                .getPrivacyTextWidth()), RelativeLayout.LayoutParams.WRAP_CONTENT);
        int topMargin = config.getPrivacyTopOffsetY();
        int bottomMargin = config.getPrivacyOffsetY();
        // The right margin starts at 144 when the configured width is zero or less. It is kept
        // only when the text is centered, because the other horizontal cases replace it with
        // offsetX.
        int rightMargin = config.getPrivacyTextWidth() <= 0 ? 72 + 72 : 0;
        // A top offset other than -1 places the text below nav_bar and drops the bottom offset.
        // Otherwise the text is anchored to the bottom with getPrivacyOffsetY as its bottom
        // margin.
        if (config.getPrivacyTopOffsetY() != -1) {
            bottomMargin = 0;
            //使用顶部定位
            protocolParams.addRule(RelativeLayout.BELOW, R.id.nav_bar);
        } else {
            topMargin = 0;
            protocolParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        // An X offset of -1 centers the text. Otherwise it sits right of the checkbox wrapper when
        // that is visible, or at the parent's left when hidden. For example, offset 20 with a
        // visible checkbox gives a 5 dp left and 20 dp right margin.
        int offsetX = config.getPrivacyOffsetX();
        if (offsetX == -1) {
            protocolParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else if (!config.isPrivacyCheckboxHidden()) {
            rightMargin = offsetX;
            protocolParams.addRule(RelativeLayout.RIGHT_OF, R.id.protocol_cb_layout);
        } else {
            rightMargin = offsetX;
            protocolParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        // Left is 5dp beside a visible checkbox, otherwise offsetX.
        protocolParams.setMargins(dpToPx(context, config.isPrivacyCheckboxHidden() ? offsetX : 5),
                dpToPx(context, topMargin), dpToPx(context, rightMargin), dpToPx(context, bottomMargin));

        tvPrivacy.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.getPrivacyTextSize());
        tvPrivacy.setLayoutParams(protocolParams);
        tvPrivacy.setTextColor(config.getClauseBaseColor());
        tvPrivacy.getPaint().setUnderlineText(config.isPrivacyUnderlineText());
        tvPrivacy.setId(R.id.privacy_tv);
        // createPrivacyText computes span offsets from this exact concatenation order, so any
        // change to the assembly must be mirrored there.
        StringBuilder builder = new StringBuilder("");
        builder.append(config.getPrivacyClauseStart());
        StringBuilder carrierPrivacy = new StringBuilder();
        final String privacyUrl;
        if (operator == Operator.OPERATOR_CT) {
            privacyUrl = "https://ctaccount.21cn.com/agreementList.html?hidetop=true&appKey=";
            carrierPrivacy.append("天翼账号服务与隐私协议");
        } else if (operator == Operator.OPERATOR_CU) {
            privacyUrl = "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true";
            carrierPrivacy.append("联通统一认证服务条款");
        } else if (operator == Operator.OPERATOR_CM) {
            privacyUrl = "https://wap.cmpassport.com/resources/html/contract.html";
            carrierPrivacy.append("中国移动认证服务条款");
        } else {
            privacyUrl = "";
        }
        if (config.isPrivacyWithBookTitleMark()) {
            // The two title marks add 2 characters, matched by the end += 2 when the carrier span
            // is placed.
            carrierPrivacy.insert(0, "《").append("》");
        }
        builder.append(carrierPrivacy);
        // With both clause names set, the text reads name1, and2, name2 with and1 before the
        // first. With only one set, that name follows and1.
        if (!TextUtils.isEmpty(config.getClauseName()) && !TextUtils.isEmpty(config.getClauseNameTwo())) {
            builder.append(config.getPrivacyClauseAnd1()).append(config.getClauseName())
                    .append(config.getPrivacyClauseAnd2()).append(config.getClauseNameTwo());
        } else if (!TextUtils.isEmpty(config.getClauseName())) {
            builder.append(config.getPrivacyClauseAnd1()).append(config.getClauseName());
        } else if (!TextUtils.isEmpty(config.getClauseNameTwo())) {
            builder.append(config.getPrivacyClauseAnd1()).append(config.getClauseNameTwo());
        }
        builder.append(config.getPrivacyClauseEnd());

        // A single dialog is shared by every link in this text, so only one agreement page can be
        // open at a time.
        final PrivacyPageDialog dialog = new PrivacyPageDialog(context, android.R.style.Theme_Translucent_NoTitleBar);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // The first back press (repeat count 0) dismisses the page, except when privacyUrl
                // is the address chosen for OPERATOR_CM. Returning false leaves the dialog's
                // default back handling in place as well.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    if (!"https://wap.cmpassport.com/resources/html/contract.html".equals(privacyUrl)) {
                        dialog.dismiss();
                    }
                }
                return false;
            }
        });
        tvPrivacy.setText(createPrivacyText(config, operator, builder.toString(), privacyUrl, dialog));
        tvPrivacy.setLineSpacing(8f, 1);
        // A transparent highlight stops a tapped link from flashing a background colour.
        tvPrivacy.setHighlightColor(context.getResources().getColor(android.R.color.transparent));
        // LinkMovementMethod is needed for ClickableSpan taps to reach onClick.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        if (config.isPrivacyTextGravityCenter()) {
            tvPrivacy.setGravity(Gravity.CENTER);
        } else {
            tvPrivacy.setGravity(Gravity.CENTER_VERTICAL);
        }
        tvPrivacy.getPaint().setFakeBoldText(config.isPrivacyTextBold());

        return tvPrivacy;
    }

    /**
     * Wraps the checkbox in a 30 dp wide layout placed beside the privacy text; tapping anywhere
     * in the wrapper toggles the box. The box shows state through background images, because its
     * button drawable is replaced with an empty one.
     */
    private View createCheckboxView(Context context, boolean initialValue, JVerifyUIConfig config,
                                    CompoundButton.OnCheckedChangeListener callBack) {
        RelativeLayout CBLayout = new RelativeLayout(context);
        int id = 0;
        final CheckBox checkbox = new CheckBox(context);
        // The state is set before the listener is attached, so the starting value sends no page
        // event and does not reach the outer listener.
        checkbox.setChecked(initialValue);
        checkbox.setOnCheckedChangeListener(callBack);
        RelativeLayout.LayoutParams CBLayoutLp = new RelativeLayout.LayoutParams(dpToPx(context, 30), RelativeLayout
                .LayoutParams.WRAP_CONTENT);
        int offsetX = config.getPrivacyOffsetX();
        int offsetY = config.getPrivacyOffsetY();
        int topOffsetY = config.getPrivacyTopOffsetY();
        // Vertical placement mirrors createPrivacyView. With a top offset, the wrapper spans from
        // the parent top to the text's bottom; otherwise it spans from the text's top to the
        // parent bottom.
        if (config.getPrivacyTopOffsetY() != -1) {
            offsetY = 0;
            CBLayoutLp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.privacy_tv);
            CBLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            topOffsetY = 0;
            CBLayoutLp.addRule(RelativeLayout.ALIGN_TOP, R.id.privacy_tv);
            CBLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        // A centered privacy text (X offset -1) gets the wrapper on its left. Otherwise the
        // wrapper is at the parent's left, and the text is placed right of it.
        if (config.getPrivacyOffsetX() == -1) {
            CBLayoutLp.addRule(RelativeLayout.LEFT_OF, R.id.privacy_tv);
        } else {
            CBLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        CBLayoutLp.setMargins(dpToPx(context, offsetX), dpToPx(context, topOffsetY), 0, dpToPx(context, offsetY));
        CBLayout.setLayoutParams(CBLayoutLp);
        CBLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // toggle() changes the checked state, so the same change listener runs as for a
                // direct tap on the box.
                checkbox.toggle();
            }
        });
        RelativeLayout.LayoutParams CBLp = new RelativeLayout.LayoutParams(
                dpToPx(context, config.getPrivacyCheckboxSize()),
                dpToPx(context, config.getPrivacyCheckboxSize()));
        int margin = 0;
        // A centered box is vertically centered in the wrapper; otherwise it sits 3 dp below the
        // wrapper's top.
        if (config.isPrivacyCheckboxInCenter()) {
            CBLp.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            margin = dpToPx(context, 3);
        }
        CBLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        CBLp.setMargins(0, margin, 0, 0);
        checkbox.setLayoutParams(CBLp);
        CBLayout.setId(R.id.protocol_cb_layout);
        CBLayout.addView(checkbox);
        // An empty ColorDrawable as the button removes the platform check mark, leaving only the
        // background image.
        checkbox.setButtonDrawable(new ColorDrawable());
        // For a file drawable the starting image is set as the background, and the same happens
        // for a resource name; an exception picks the built-in checked or unchecked image.
        try {
            if (initialValue) {
                //选中
                String checkedImgPath = config.getCheckedImgPath();
                Drawable drawable = AndroidUtils.getDrawableFromFile(checkedImgPath);
                if (null != drawable) {
                    checkbox.setBackgroundDrawable(drawable);
                } else {
                    id = AndroidUtils.getDrawableId(context, checkedImgPath);
                }
            } else {
                //未选中
                String checkUncheckImgPath = config.getUncheckedImgPath();
                Drawable drawable = AndroidUtils.getDrawableFromFile(checkUncheckImgPath);
                if (null != drawable) {
                    checkbox.setBackgroundDrawable(drawable);
                } else {
                    id = AndroidUtils.getDrawableId(context, checkUncheckImgPath);
                }
            }
        } catch (Exception e) {
            if (initialValue) {
                //选中
                id = AndroidUtils.getDrawableId(context, "umcsdk_check_image");
            } else {
                //未选中
                id = AndroidUtils.getDrawableId(context, "umcsdk_uncheck_image");
            }
        }
        // At creation the login button is enabled only when the box starts checked and login was
        // not disabled from outside, unless the hint toast is on; then the button stays clickable
        // and the toast prompts the user instead. This needs loginButton to exist already, which is
        // why createLoginArea is called before createCheckboxView in initUi.
        if (null != loginButton && !config.isEnableHintToast()) {
            loginButton.setEnabled(initialValue && !loginDisabled);
        }
        if (id != 0) {
            checkbox.setBackgroundResource(id);
        }

        // A hidden checkbox also loses the wrapper's click handler, so nothing can toggle the
        // state; createPrivacyView then left-aligns the text.
        if (config.isPrivacyCheckboxHidden()) {
            checkbox.setVisibility(View.GONE);
            CBLayout.setVisibility(View.GONE);
            CBLayout.setOnClickListener(null);
        }
        return CBLayout;
    }

    /**
     * Moves the custom views flagged for the navigation bar into it, each wired to its item's own
     * callback with the context and view. A view can have only one parent, so it is first detached
     * from any old one. A failing item is logged and the loop continues.
     */
    private void addNavCustomViews(Context context, RelativeLayout navBar, final JVerifyUIConfig config) {
        final List<UiConfig> itemList = config.getCustomViews();
        for (final UiConfig item : itemList) {
            try {
                final View customView = item.view;
                if (!item.inNavBar) {
                    continue;
                } else {
                    if (null == navBar) {
                        continue;
                    }
                    customView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (null != item.clickCallback) {
                                item.clickCallback.onClicked(context, customView);
                            }
                        }
                    });
                    ViewParent parent = customView.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(customView);
                    }
                    navBar.addView(customView);
                }
            } catch (Throwable throwable) {
                Logger.error("LoginUIHelper", "addNavCustomView error:" + throwable);
            }
        }
    }


    /**
     * Moves the non-bar custom views into the body. Clicks report the UiConfig item to
     * customViewListener, and the listener set here replaces any click handler the view already
     * had.
     */
    private static void addCustomViews(RelativeLayout bodyLayout, final JVerifyUIConfig config,
                                       final CustomViewListener customViewListener) {
        final List<UiConfig> itemList = config.getCustomViews();
        for (final UiConfig item : itemList) {
            try {
                final View customView = item.view;
                if (item.inNavBar) {
                    continue;
                } else {
                    customView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (null != customViewListener) {
                                customViewListener.onClicked(item);
                            }
                        }
                    });
                    ViewParent parent = customView.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(customView);
                    }
                    bodyLayout.addView(customView);
                }
            } catch (Throwable throwable) {
                Logger.error("LoginUIHelper", "addCustomView error:" + throwable);
            }
        }
    }

    /**
     * Moves the config's custom loading view into the body, hidden. showLoading and hideLoading
     * toggle it later because loadingView stays null in this case.
     */
    private static void addLoadingCustomView(RelativeLayout bodyLayout, final JVerifyUIConfig config) {
        try {
            View loadingView = config.getCustomLoadingView();
            if (null != loadingView) {
                ViewParent parent = loadingView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(loadingView);
                }
                loadingView.setVisibility(View.GONE);
                bodyLayout.addView(loadingView);
            }
        } catch (Throwable throwable) {
            Logger.error("LoginUIHelper", "addContentCustomLoadingView error:" + throwable);
        }
    }

    /**
     * Detaches every custom view and clears the config's own list. A later initUi with the same
     * config therefore adds none. An exception stops the loop and skips the clear, but the root is
     * still emptied.
     */
    public void removeCustomViews() {
        List<UiConfig> customViews = config.getCustomViews();
        try {
            for (int i = 0; i < customViews.size(); i++) {
                UiConfig item = customViews.get(i);
                ViewParent parent = item.view.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(item.view);
                }
            }
            customViews.clear();
        } catch (Throwable throwable) {
            Logger.error("LoginUIHelper", "removeCustomView error:" + throwable);
        }
        if (null != rootLayout) {
            rootLayout.removeAllViews();
        }
    }

    /**
     * Read only while initUi runs, so set it before that call.
     */
    public void setCustomListener(CustomViewListener customListener) {
        this.customListener = customListener;
    }

    /**
     * Shows whichever loading view exists, starting the configured animation on a custom one. It
     * then makes the login button unclickable, so taps do not reach the click handler while
     * loading.
     */
    public void showLoading() {
        if (null != loadingView) {
            loadingView.showLoading();
        } else {
            //loading设置自定义视图
            View customLoadingView = config.getCustomLoadingView();
            Animation loadingAnimation = config.getLoadingAnimation();
            if (null != customLoadingView) {
                //设置自定义视图，使用自定义视图
                customLoadingView.setVisibility(View.VISIBLE);
                if (null != loadingAnimation) {
                    customLoadingView.startAnimation(loadingAnimation);
                }
            }
        }
        loginButton.setClickable(false);
    }

    /**
     * Reverses showLoading. Clickability is always restored here, even when no loading view of
     * either kind exists.
     */
    public void hideLoading() {
        if (null != loadingView) {
            loadingView.hideLoading();
        } else {
            //loading设置自定义视图
            View customLoadingView = config.getCustomLoadingView();
            if (null != customLoadingView) {
                //设置自定义视图，使用自定义视图
                customLoadingView.setVisibility(View.GONE);
                customLoadingView.clearAnimation();
            }
        }
        loginButton.setClickable(true);
    }

    /**
     * Sets the button directly, ignoring the checkbox, and updates loginDisabled for later
     * toggles. For example, setLoginEnabled(true) while unchecked enables the button now;
     * unchecking later still disables it unless the hint toast is on.
     */
    public void setLoginEnabled(boolean enabled) {
        this.loginDisabled = !enabled;
        loginButton.setEnabled(enabled);
    }

    /**
     * 重置loading视图（原生loading和自定义loading）
     */
    public void resetLoading() {
        if (null != loadingView) {
            loadingView.hideLoading();
            loginButton.setClickable(true);
        } else {
            //loading设置自定义视图
            View customLoadingView = config.getCustomLoadingView();
            if (null != customLoadingView) {
                //设置自定义视图，使用自定义视图
                customLoadingView.setVisibility(View.GONE);
                customLoadingView.clearAnimation();
                loginButton.setClickable(true);
            }
        }
    }

    /**
     * Does nothing on a null context or when the hint toast is off. A Toast supplied by the config
     * takes precedence over the built-in short message.
     */
    public void showHintToast(Context context) {
        if (null == context) {
            return;
        }

        if (config.isEnableHintToast() && null == config.getHintToast()) {
            Toast.makeText(context.getApplicationContext(), "请点击同意协议", Toast.LENGTH_SHORT).show();
        } else if (config.isEnableHintToast() && null != config.getHintToast()) {
            config.getHintToast().show();
        }
    }

    /**
     * Turns the assembled agreement text into a SpannableString, with clickable ranges on the
     * carrier agreement name and on each app clause whose URL is set. Ranges are computed from
     * string lengths in the same order createPrivacyView appended them.
     */
    private static SpannableString createPrivacyText(final JVerifyUIConfig config,
                                                     final Operator operator, String plainText, final String
                                                             privacyUrl,
                                                     final PrivacyPageDialog dialog) {
        SpannableString privacyText = new SpannableString(plainText);
        // Link colour and underline come from the config. A tap opens the shared dialog only when
        // it is not already showing, then loads the carrier address with an operator-specific
        // title or the generic one.
        ClickableSpan carrierPrivacySpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(config.isPrivacyUnderlineText());
                ds.setColor(config.getClauseColor());
            }

            @Override
            public void onClick(View widget) {
                if (null != dialog && !dialog.isShowing()) {
                    //重新加载协议界面
                    dialog.showWithConfig(config);
                    String title = null;
                    if (operator == Operator.OPERATOR_CT) {
                        title = "天翼账号服务与隐私协议";
                    } else if (operator == Operator.OPERATOR_CU) {
                        title = "联通统一认证服务条款";
                    } else if (operator == Operator.OPERATOR_CM) {
                        title = "中国移动认证服务条款";
                    }
                    dialog.loadContent(privacyUrl, title == null ? "服务条款" : title);
                    AuthPageEventSender.sendPageEvent(3, "carrier privacy clicked.");
                }
            }
        };

        ClickableSpan privacy1Span = null;
        // A clause becomes tappable only when its URL is non-empty. The page title prefers the
        // configured navigation title and falls back to the clause name.
        if (!TextUtils.isEmpty(config.getClauseUrl())) {
            privacy1Span = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(config.isPrivacyUnderlineText());
                    ds.setColor(config.getClauseColor());
                }

                @Override
                public void onClick(View widget) {
                    if (!dialog.isShowing()) {
                        dialog.showWithConfig(config);
                        dialog.loadContent(config.getClauseUrl(),
                                config.getAppPrivacyNavTitle1() == null ? config.getClauseName()
                                        : config.getAppPrivacyNavTitle1());
                        AuthPageEventSender.sendPageEvent(4, "privacy 1 clicked.");
                    }
                }
            };
        }

        ClickableSpan privacy2Span = null;
        if (!TextUtils.isEmpty(config.getClauseUrlTwo())) {
            privacy2Span = new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(config.isPrivacyUnderlineText());
                    ds.setColor(config.getClauseColor());
                }

                @Override
                public void onClick(View widget) {
                    if (!dialog.isShowing()) {
                        dialog.showWithConfig(config);
                        dialog.loadContent(config.getClauseUrlTwo(),
                                config.getAppPrivacyNavTitle2() == null ? config.getClauseNameTwo()
                                        : config.getAppPrivacyNavTitle2());
                        AuthPageEventSender.sendPageEvent(5, "privacy 2 clicked.");
                    }
                }
            };
        }
        // Example: a prefix of 6 characters, a 10-character carrier name and title marks give the
        // carrier span [6, 18). Then and1 of 1 and a name of 4 give [19, 23); and2 of 1 and name2
        // of 4 give [24, 28).
        int st = config.getPrivacyClauseStart().length();
        int end = st;
        if (operator == Operator.OPERATOR_CU) {
            end += "联通统一认证服务条款".length();
        } else if (operator == Operator.OPERATOR_CT) {
            end += "天翼账号服务与隐私协议".length();
        } else if (operator == Operator.OPERATOR_CM) {
            end += "中国移动认证服务条款".length();
        }
        if (config.isPrivacyWithBookTitleMark()) {
            end += 2;
        }
        privacyText.setSpan(carrierPrivacySpan, st, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Each clause offset skips its joining word first, matching the order in which the builder
        // appended them.
        if (null != privacy1Span && null != privacy2Span) {
            st = end + config.getPrivacyClauseAnd1().length();
            end = st + config.getClauseName().length();
            privacyText.setSpan(privacy1Span, st, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            st = end + config.getPrivacyClauseAnd2().length();
            end = st + config.getClauseNameTwo().length();
            privacyText.setSpan(privacy2Span, st, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        } else if (null != privacy1Span) {
            st = end + config.getPrivacyClauseAnd1().length();
            end = st + config.getClauseName().length();
            privacyText.setSpan(privacy1Span, st, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        } else if (null != privacy2Span) {
            // With only the second clause set, the builder put and1 before it, so and1's length is
            // skipped here too.
            st = end + config.getPrivacyClauseAnd1().length();
            end = st + config.getClauseNameTwo().length();
            privacyText.setSpan(privacy2Span, st, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        return privacyText;
    }

    /**
     * Converts dp to pixels with round-half-up. For example, 49 dp at density 2.75 gives 134.75 +
     * 0.5 = 135.25, which becomes 135 px. The values -1 and -2 are MATCH_PARENT and WRAP_CONTENT
     * and are returned unchanged, so config sizes can request them. If reading the density throws,
     * the dp value is returned unscaled.
     */
    public static int dpToPx(Context context, float dp) {
        if (dp == ViewGroup.LayoutParams.MATCH_PARENT || dp == ViewGroup.LayoutParams.WRAP_CONTENT) {
            return (int) dp;
        }
        try {
            final float scale = context.getResources().getDisplayMetrics().density;
            return (int) (dp * scale + 0.5f);
        } catch (Exception e) {
            return (int) dp;
        }
    }

    public void pauseVideo(Activity activity) {
        if (null != videoView) {
            // stopPlayback stops playback and releases the player held by the view.
            videoView.stopPlayback();
        }
    }

    public void resumeVideo(Activity activity) {
        if (null != videoView) {
            videoView.start();
        }
    }

    /**
     * Plays a looping background video from a URI string, covered by a poster until the first
     * frame renders. The poster is a configured image, or a frame taken from a local video. Null
     * views and empty paths are ignored, and exceptions are only printed.
     */
    public static void setupVideoView(final CustomVideoView videoView, Context context, String videoPath,
                                      String videoImgPath) {
        if (null == videoView) {
            return;
        }

        if (TextUtils.isEmpty(videoPath)) {
            return;
        }
        final Context applicationContext = context.getApplicationContext();
        try {
            Uri uri = Uri.parse(videoPath);
            videoView.setVideoURI(uri);
            videoView.setVisibility(View.VISIBLE);
            // With no poster image configured, a frame from the video itself is used, which
            // setFrameBackground skips for http and https sources.
            if (TextUtils.isEmpty(videoImgPath)) {
                //取视频帧作为背景
                setFrameBackground(videoView, applicationContext, videoPath, uri);
            } else {
                //使用自定义图片作为背景
                try {
                    Drawable drawable = AndroidUtils.getDrawableFromFile(videoImgPath);
                    if (null != drawable) {
                        videoView.setBackgroundDrawable(drawable);
                    } else {
                        videoView.setBackgroundResource(AndroidUtils.getDrawableId(
                                applicationContext, videoImgPath));
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    //自定义图片加载失败，取视频帧作为背景图片
                    setFrameBackground(videoView, applicationContext, videoPath, uri);
                }
            }
            // Playback is requested right away; looping and poster removal are set up later in
            // onPrepared.
            videoView.start();
            Logger.trace("LoginUIHelper", "videoView:" + videoView);
            // When the player reports completion, playback is started again and a logging-only
            // info listener is installed; its false return marks the info as not handled.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Logger.trace("LoginUIHelper", "onCompletion:mp:" + mp);
                    videoView.start();
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            Logger.trace("LoginUIHelper", "onCompletion onInfo:mp:" + mp + ",what:" + what
                                    + ",extra:" + extra);
                            return false;
                        }
                    });
                }
            });
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Looping is set once the player is ready, because the MediaPlayer is only
                    // available inside this callback.
                    mp.setLooping(true);
                    Logger.trace("LoginUIHelper", "onPrepared:mp:" + mp);
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            Logger.trace("LoginUIHelper", "onPrepared onInfo:mp:" + mp + ",what:" + what
                                    + ",extra:" + extra);
                            // When the first frame is rendered, the poster background is cleared
                            // so it no longer covers the video.
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                videoView.setBackgroundColor(Color.TRANSPARENT);
                            }
                            return true;
                        }
                    });
                }
            });
            
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Logger.warn("LoginUIHelper", "onError:mp:" + mp + ",what:" + what + ",extra:" + extra);
                    // Returning true marks the error as handled, so VideoView does not run its own
                    // error handling.
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a frame of a local video as the view's background. The retriever is released in finally
     * even when reading fails. A failed read leaves bitmap null, and the resulting BitmapDrawable
     * draws nothing.
     */
    private static void setFrameBackground(CustomVideoView videoView, Context applicationContext, String videoPath, Uri uri) {
        try {
            //网络视频不取帧
            if (videoPath.startsWith("http://") || videoPath.startsWith("https://")) {
                return;
            }
            Bitmap bitmap = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(applicationContext, uri);
                bitmap = retriever.getFrameAtTime();//获取一帧图片
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            BitmapDrawable bitmapDrawable = new BitmapDrawable(applicationContext.getResources(), bitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                videoView.setBackground(bitmapDrawable);
            } else {
                videoView.setBackgroundDrawable(bitmapDrawable);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * ImageView that shows the loading image while running a looping animation loaded from
     * resources.
     */
    static class LoadingView extends ImageView {

        private Animation animation = null;

        public LoadingView(Context context) {
            super(context);
            initAnimation(context);
        }

        /**
         * The animation resource is looked up by name. If it cannot be loaded, the constructor
         * throws, createLoginArea fails and initUi returns false. The linear interpolator keeps
         * the animation at a constant rate.
         */
        protected void initAnimation(Context context) {
            int id = AndroidUtils.getAnimId(context, "umcsdk_anim_loading");
            animation = AnimationUtils.loadAnimation(context, id);
            animation.setInterpolator(new LinearInterpolator());
        }

        /**
         * The view becomes visible before the animation starts.
         */
        public void showLoading() {
            setVisibility(VISIBLE);
            startAnimation(animation);
        }

        /**
         * GONE removes the spinner from layout, and clearAnimation stops the animation.
         */
        public void hideLoading() {
            setVisibility(GONE);
            clearAnimation();
        }

    }

}
