/*
 * Watches activity lifecycles to detect the operator's authorization activity, collects its
 * original views and lays a custom login page built by LoginUIHelper over it. On the first start,
 * the activity is recorded by hash code in activeFlags, its original login view, number and
 * checkbox are read, and the CM helper is paused once the page is set up; a later start only
 * resumes video. Clicks on the custom login button are forwarded to the original login view at
 * most three times. When the activity finishes, dismissPage releases the page and config, resumes
 * the helper and sends the close event. State lives in static fields shared by every instance, so
 * one page is tracked at a time.
 */
package cn.jiguang.verifysdk.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.jiguang.verifysdk.CtLoginActivity;
import cn.jiguang.verifysdk.api.JVerifyUIClickCallback;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.RequestCallback;
import cn.jiguang.verifysdk.auth.VerifyTokenManager;
import cn.jiguang.verifysdk.http.Logger;
import cn.jiguang.verifysdk.impl.VerifyInterface;
import cn.jiguang.verifysdk.request.CustomViewListener;
import cn.jiguang.verifysdk.request.UiConfig;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class LoginViewInspector implements Application.ActivityLifecycleCallbacks, View.OnClickListener, CompoundButton.OnCheckedChangeListener, CustomViewListener, OrientationListener {
    /**
     * States for the loading display: DISMISS_STATE is set after a forwarded login click, and
     * SHOW_STATE after showLoginPage resets loading. notifyStateChanged replays the current state
     * onto a rebuilt page.
     */
    private static final int DISMISS_STATE = 1;
    private static final int SHOW_STATE = 2;
    /**
     * Set when an auth activity or CtLoginActivity starts, and cleared when dismissPage finishes
     * its release.
     */
    public static AtomicBoolean loginShowing = new AtomicBoolean(false);
    @SuppressLint("StaticFieldLeak")
    private static OriginContentViews originViews = null;
    /**
     * Soft reference, so the page helper may be collected under memory pressure and get() can
     * return null at any use.
     */
    private static SoftReference<LoginUIHelper> pageRef;
    /**
     * Whether closing plays the config's animations; re-read from the config each time showPage
     * builds a page.
     */
    private static boolean needCloseAnim = true;
    /**
     * Keyed by activity hash code. An entry means the page was already shown for that activity, so
     * a later start must not rebuild it.
     */
    private static final SparseArray<AtomicBoolean> activeFlags = new SparseArray<>();
    /**
     * Orientation used to pick the UI config, replaced by onOrientationChanged before the page is
     * rebuilt.
     */
    private int orientation;
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 0 means nothing to replay; it is reset to 0 on each first start.
     */
    private static int state = 0;

    public LoginViewInspector(int orientation) {
        this.orientation = orientation;
    }

    private static synchronized void setState(int state) {
        LoginViewInspector.state = state;
    }

    /**
     * Replays the state onto a newly built page. DISMISS_STATE shows loading at once on the
     * calling thread, SHOW_STATE posts the reset to the main thread, and 0 does nothing.
     */
    private static synchronized void notifyStateChanged() {
        if (DISMISS_STATE == state) {
            if (null != pageRef.get()) {
                pageRef.get().showLoading();
            }
        } else if (SHOW_STATE == state) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != pageRef && null != pageRef.get()) {
                        pageRef.get().resetLoading();
                        // Login stays enabled only while fewer than three clicks have been
                        // forwarded.
                        pageRef.get().setLoginEnabled(originViews.getClickCount().get() < 3);
                    }
                }
            });
        }
    }

    /**
     * Returns the previous flag. True creates or updates the entry and false removes it. Example:
     * a first true returns false, a second true returns true, then false returns true and drops
     * the entry, so dismissPage releases once per shown page.
     */
    private static boolean setActivityFlag(int hashcode, boolean flag) {
        // SparseArray is not thread-safe, so reads and writes here share the array's lock.
        synchronized (activeFlags) {
            AtomicBoolean ab = activeFlags.get(hashcode);
            boolean oldFlag = false;
            if (null == ab) {
                if (flag) {
                    activeFlags.put(hashcode, new AtomicBoolean(true));
                }
            } else {
                oldFlag = ab.getAndSet(flag);
                if (!flag) {
                    activeFlags.remove(hashcode);
                }
            }
            return oldFlag;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.debug("ViewInspector", "[onActivityCreated] . activity = " + activity + " savedInstanceState = " + savedInstanceState);
        try {
            // A recreated activity, one with saved state, is marked as shown before
            // onActivityStarted, so its start resumes video instead of fetching views and building
            // a new page.
            if (isLoginAuthActivity(activity) && null != savedInstanceState) {
                setActivityFlag(activity.hashCode(), true);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private boolean isLoginAuthActivity(Activity activity) {
        // False when no CmAuthHelper instance is available.
        CmAuthHelper cmAuthHelper = CmAuthHelper.getInstance(activity.getApplicationContext());
        if (null != cmAuthHelper) {
            return cmAuthHelper.isAuthActivity(activity);
        }
        Logger.trace("ViewInspector", "isLoginAuthActivity null == cmAuthHelper");
        return false;
    }

    /**
     * 首次拉起页面的逻辑
     */
    @Override
    public void onActivityStarted(Activity activity) {
        Logger.debug("ViewInspector", "[onActivityStarted] . activity = " + activity);
        try {
            if (isLoginAuthActivity(activity)) {
                try {
                    // False means the first start for this activity: collect the original views,
                    // reset the state and build the page. True means the page was already shown,
                    // as on a restart after stop, so only video resumes.
                    if (!setActivityFlag(activity.hashCode(), true)) {
                        fetchOriginViews(activity);
                        state = 0;
                        // 显示自定义的view
                        if (showPage(activity, VerifyTokenManager.getInstance().getUiConfig(orientation).privacyState())) {
                            // The CM helper is paused only when initUi reported the custom page as
                            // set up.
                            AuthHelper authHelper = AuthHelperManager.getHelperByChannel(activity.getApplicationContext(), "CM");
                            if (null != authHelper) {
                                authHelper.pause();
                            }
                        }
                    } else {
                        if (null != pageRef) {
                            LoginUIHelper loginUIHelper = pageRef.get();
                            if (null != loginUIHelper) {
                                loginUIHelper.resumeVideo(activity);
                            }
                        }
                    }
                }catch (Throwable e) {
                    // On any failure, such as a cast error while fetching views, the flag is
                    // dropped so the next start tries again.
                    activeFlags.remove(activity.hashCode());
                }
            }
            // Runs for the auth activity and for CtLoginActivity alike, on every start; the
            // listener is disabled before the started event is sent.
            if (isLoginAuthActivity(activity) ||activity instanceof CtLoginActivity) {
                loginShowing.set(true);
                AuthPageEventSender.disableListener();
                AuthPageEventSender.sendPageEvent(2, "login activity started.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean showPage(Activity activity, boolean privacyChecked) {
        // Needs fetchOriginViews to have run, since it reads originViews. Each call builds a new
        // helper that replaces the earlier one, and the button starts disabled once three clicks
        // have been forwarded.
        pageRef = new SoftReference<>(new LoginUIHelper(LoginUIHelper.Operator.OPERATOR_CM, originViews.mobileNumber, privacyChecked,
                orientation, originViews.getClickCount().get() >= 3, this, this));
        LoginUIHelper loginUIHelper = pageRef.get();
        loginUIHelper.setCustomListener(this);
        // With no config, close animations stay on.
        needCloseAnim = loginUIHelper.getConfig() == null ? true : loginUIHelper.getConfig().isNeedCloseAnim();
        if (loginUIHelper.getConfig() != null && loginUIHelper.getConfig().isNeedStartAnim()) {
            int enterAnim = loginUIHelper.getConfig().getEnterAnimResId();
            // Negative resource ids are clamped to 0, which overridePendingTransition treats as no
            // animation.
            if (enterAnim < 0) {
                enterAnim = 0;
            }
            int exitAnim = loginUIHelper.getConfig().getExitAnimResId();
            if (exitAnim < 0) {
                exitAnim = 0;
            }
            activity.overridePendingTransition(enterAnim, exitAnim);
        } else {
            // Without a start animation, both transitions are turned off.
            activity.overridePendingTransition(0, 0);
        }
        // The result tells onActivityStarted whether to pause the CM helper.
        return loginUIHelper.initUi(activity);
    }

    private void fetchOriginViews(final Activity activity) {
        // A new holder on each fetch resets the click count to 0.
        originViews = new OriginContentViews();
        originViews.activity = activity;
        List<View> views = collectChildViews(activity.getWindow().getDecorView());
        for (View view : views) {
            // Views are matched by fixed ids. One match is kept as the login view to click later;
            // the other's text is stored as mobileNumber and passed to CmAuthHelper. Each checkbox
            // found is set to the configured privacy state, and the last one found is kept.
            switch (view.getId()) {
                case 17476:
                    originViews.loginView = view;
                    break;
                case 30583:
                    // Casts the view to TextView; if that fails, the throw reaches
                    // onActivityStarted, which drops the activity flag.
                    originViews.mobileNumber = ((TextView) view).getText().toString();
                    CmAuthHelper.getInstance(activity).setMaskedNumber(originViews.mobileNumber);
                    break;
                default:
                    if (view instanceof CheckBox) {
                        originViews.checkBox = (CheckBox) view;
                        JVerifyUIConfig uiConfig = VerifyTokenManager.getInstance().getUiConfig(orientation);
                        originViews.checkBox.setChecked(uiConfig.privacyState());
                    }
                    break;
            }
        }
        Logger.debug("ViewInspector", "[originViewFetcher] fetch finished . " + originViews);
    }

    private List<View> collectChildViews(View base) {
        // Builds a preorder list of each child followed by its descendants, without the base
        // itself. Example: a root with children A (holding A1) and B gives [A, A1, B].
        ArrayList<View> ret = new ArrayList<>();
        if (base instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) base;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                ret.add(child);
                ret.addAll(collectChildViews(child));
            }
        }
        return ret;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.debug("ViewInspector", "[onActivityResumed] . activity = " + activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.debug("ViewInspector", "[onActivityPaused] . activity = " + activity + " isfinishing = " + activity.isFinishing());
        try {
            // Only a finishing auth activity is dismissed. dismissPage runs here and again on
            // destroy, but the cleared flag lets only the first call do the release.
            if (activity.isFinishing() && isLoginAuthActivity(activity)) {
                dismissPage(activity, needCloseAnim, null);
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        } catch (Throwable e) {
            Logger.warn("ViewInspector", "onActivityPaused. warning = " + e.getMessage());
        }

    }

    /**
     * Sets the close transition, then clears the activity flag. The release work, close event and
     * callback run only if the flag was set, so later calls for the same activity change only the
     * transition.
     */
    private static void dismissPage(Activity activity, boolean needCloseAnim, RequestCallback<String> callback) {
        // False turns transitions off; true with no page or config leaves the system default.
        if (!needCloseAnim) {
            activity.overridePendingTransition(0, 0);
        } else {
            if (null != pageRef) {
                LoginUIHelper loginUIHelper = pageRef.get();
                if (null != loginUIHelper && null != loginUIHelper.getConfig()) {
                    int enterAnim = loginUIHelper.getConfig().getEnterAnimResId();
                    if (enterAnim < 0) {
                        enterAnim = 0;
                    }
                    int exitAnim = loginUIHelper.getConfig().getExitAnimResId();
                    if (exitAnim < 0) {
                        exitAnim = 0;
                    }
                    activity.overridePendingTransition(enterAnim, exitAnim);
                }
            }
        }
        boolean oldFlag = setActivityFlag(activity.hashCode(), false);
        if (oldFlag) {
            if (null != pageRef) {
                LoginUIHelper loginUIHelper = pageRef.get();
                if (null != loginUIHelper) {
                    // Video is paused and custom views removed before the page itself is released.
                    loginUIHelper.pauseVideo(activity);
                    loginUIHelper.removeCustomViews();
                }
            }
            AuthHelper authHelper = AuthHelperManager.getHelperByChannel(activity.getApplicationContext(), "CM");
            if (null != authHelper) {
                authHelper.resume();
            }
            // Order of teardown: page and config, close event, listener, both running flags, and
            // finally the callback with code 0.
            releasePage();
            AuthPageEventSender.sendPageEvent(1, "login activity closed.");
            AuthPageEventSender.clearListener(true);
            loginShowing.set(false);
            VerifyInterface.getInstance().loginRunning.set(false);
            if (null != callback) {
                callback.onResult(0, "dismiss finished.");
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.debug("ViewInspector", "[onActivityStopped] . activity = " + activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Logger.debug("ViewInspector", "[onActivitySaveInstanceState] . activity = " + activity + " Bundle outState" + outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.debug("ViewInspector", "[onActivityDestroyed] . activity = " + activity + " isfinishing = " + activity.isFinishing());
        try {
            if (activity.isFinishing() && isLoginAuthActivity(activity)) {
                dismissPage(activity, needCloseAnim, null);
            }
            if (null != mainHandler) {
                // Drops every pending main-thread post, including queued showLoginPage resets,
                // whenever any activity is destroyed.
                mainHandler.removeCallbacksAndMessages(null);
            }
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        } catch (Throwable e) {
            Logger.warn("ViewInspector", "onActivityDestroyed. warning = " + e.getMessage());
        }
    }

    /**
     * Releases the page's UI config by its creation time, then clears originViews and the soft
     * reference.
     */
    private static void releasePage() {
        if (null != pageRef && null != pageRef.get()) {
            JVerifyUIConfig config = pageRef.get().getConfig();
            // The page config's creation time is passed to releaseUiConfig, or 0 when there is no
            // config.
            VerifyInterface.getInstance().releaseUiConfig(config == null ? 0 : config.getCreateTime());
        }
        originViews = null;
        if (null != pageRef) {
            pageRef.clear();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the custom login and return buttons are handled here; other ids are ignored.
        switch (v.getId()) {
            case R.id.login_button:
                AuthHelper cmAuth = AuthHelperManager.getHelperByChannel(v.getContext(), "CM");
                // performLoginClick returns false when privacy is unchecked, no login view was
                // found, or three clicks were already forwarded; then nothing else happens. On
                // true, the page shows loading, the CM helper is stopped and the click event is
                // sent.
                if (null != originViews && originViews.performLoginClick()) {
                    dismissLoginPage();
                    if (null != cmAuth) {
                        cmAuth.stop();
                    }
                    AuthPageEventSender.sendPageEvent(8, "login button clicked.");
                }
                break;
            case R.id.return_btn:
                handleBack(v.getContext());
                break;
        }
    }

    /**
     * Cancels the CM login, passes a back press to the original activity, then finishes and
     * dismisses it. originViews must be non-null here.
     */
    private void handleBack(final Context context) {
        AuthHelper helper = AuthHelperManager.getHelperByChannel(context, "CM");
        if (helper != null) {
            // The value 6002 is passed to cancelLogin before the back press.
            helper.cancelLogin(6002);
        }
        originViews.activity.onBackPressed();
        // finishLoginPage calls finish itself, so the page closes even if the back press did not
        // finish the activity.
        finishLoginPage(needCloseAnim, null);
    }

    @Override
    public void onClicked(UiConfig customViewConfig) {
        try {
            JVerifyUIClickCallback callback = customViewConfig.clickCallback;
            Context context = customViewConfig.view.getContext();
            // finishOnClick marks a custom view that also acts as a back button, after its
            // own callback runs.
            boolean isBackBtn = customViewConfig.finishOnClick;
            if (callback != null) {
                callback.onClicked(context, customViewConfig.view);
            }
            // Back handling needs originViews, so after release a back-style custom view only runs
            // its own callback.
            if (isBackBtn && null != originViews) {
                handleBack(context);
            }
        } catch (Throwable e) {
            Logger.warn("ViewInspector", "onCustomViewClick. warning = " + e.getMessage());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Mirrors the custom checkbox onto the original one, so performLoginClick sees the same
        // state.
        if (null != originViews) {
            originViews.setPrivacyChecked(isChecked);
        }
    }

    @Override
    public void onOrientationChanged(int newOrientation) {
        Logger.debug("ViewInspector", "[onOrientationChange] orientation = " + newOrientation);
        // Stored before the rebuild so that showPage reads the config for the new orientation.
        orientation = newOrientation;
        if (null != originViews && isLoginAuthActivity(originViews.activity)) {
            try {
                // Rebuilds the page with the current privacy state, then replays the loading state
                // onto it. The activity flag and the collected views stay as they were.
                showPage(originViews.activity, originViews.isPrivacyChecked());
                notifyStateChanged();
            } catch (Throwable e) {
                Logger.warn("ViewInspector", "onOrientationChange. warning = " + e.getMessage());
            }
        }
    }

    /**
     * Shows loading and records DISMISS_STATE, so a page rebuilt after rotation still shows
     * loading.
     */
    private static void dismissLoginPage() {
        if (null != pageRef.get()) {
            pageRef.get().showLoading();
            setState(DISMISS_STATE);
        }
    }

    /**
     * Can be called from any thread, since the work is posted to the main thread. It resets
     * loading, keeps login enabled while under three clicks and records SHOW_STATE; it does
     * nothing if the page is gone.
     */
    public static void showLoginPage() {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (null != pageRef && null != pageRef.get()) {
                    pageRef.get().resetLoading();
                    pageRef.get().setLoginEnabled(originViews.getClickCount().get() < 3);
                    setState(SHOW_STATE);
                }
            }
        });
    }

    /**
     * A null animate means use the animation setting from the page config.
     */
    public static void finishLoginPage(Boolean animate, RequestCallback<String> callback) {
        // finish runs before dismissPage so the transition override applies to this finish. The
        // later pause and destroy callbacks then find the flag already cleared.
        if (null != originViews && null != originViews.activity) {
            originViews.activity.finish();
            dismissPage(originViews.activity, null == animate ? needCloseAnim : animate, callback);
        }
    }

    /**
     * Holds the auth activity's original views and the count of login clicks forwarded to them.
     */
    static class OriginContentViews {
        Activity activity;
        View loginView;
        CheckBox checkBox;
        String mobileNumber;

        AtomicInteger clickCount = new AtomicInteger(0);

        /**
         * Example: with privacy checked, clicks 1 to 3 perform the original click and return true,
         * while a fourth raises the count to 4 and returns false. With privacy unchecked, the hint
         * toast is shown and nothing is counted.
         */
        private boolean performLoginClick() {
            if (null != loginView && isPrivacyChecked()) {
                if (clickCount.addAndGet(1) <= 3) {
                    loginView.performClick();
                    return true;
                }
            }
            if (!isPrivacyChecked()) {
                if (null != pageRef && null != pageRef.get()) {
                    pageRef.get().showHintToast(activity);
                }
            }
            return false;
        }

        /**
         * When no checkbox was found, privacy counts as accepted.
         */
        private boolean isPrivacyChecked() {
            if (null != checkBox) {
                return checkBox.isChecked();
            }
            return true;
        }

        private void setPrivacyChecked(boolean checked) {
            if (null != checkBox) {
                checkBox.setChecked(checked);
            }
        }

        public AtomicInteger getClickCount() {
            return clickCount;
        }

        @Override
        public String toString() {
            // Prints only whether each field is set, so the number itself is never logged.
            return "OriginContentViews{" +
                    "activity=" + (activity != null) +
                    ", loginView=" + (loginView != null) +
                    ", originCheckBox=" + (checkBox != null) +
                    ", mobileNumber='" + (mobileNumber != null) + '\'' +
                    '}';
        }
    }
}
