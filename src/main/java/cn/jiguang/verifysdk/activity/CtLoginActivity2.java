/*
 * Drives an operator login authorization page as the CycleActivity delegate of a hosting activity.
 * On creation it reads the operator, mobile and autoFinish flag from the launching intent, builds
 * the UI through LoginUIHelper, and pauses the chosen AuthHelper while the page shows. A login
 * press with the privacy box checked shows loading and registers a verify listener, or runs a test
 * flow, whose result resets the button on the UI thread and may finish the activity. Back, the
 * return button, a dismissing custom view and dismissLoginPage all cancel with 6002 and close the
 * page, while the active flag lets dismiss tear down shared state only once.
 */
package cn.jiguang.verifysdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import cn.jiguang.verifysdk.AuthPageEvent;
import cn.jiguang.verifysdk.api.JVerifyUIClickCallback;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.RequestCallback;
import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.request.CustomViewListener;
import cn.jiguang.verifysdk.request.UiConfig;
import cn.jiguang.verifysdk.ui.AuthHelper;
import cn.jiguang.verifysdk.ui.AuthHelperManager;
import cn.jiguang.verifysdk.ui.AuthPageEventSender;
import cn.jiguang.verifysdk.ui.CtAuthHelper;
import cn.jiguang.verifysdk.ui.CuAuthHelper;
import cn.jiguang.verifysdk.ui.LoginUIHelper;
import cn.jiguang.verifysdk.ui.LoginViewInspector;
import cn.jiguang.verifysdk.ui.R;
import cn.jiguang.verifysdk.auth.TestUiAuthHelper;
import cn.jiguang.verifysdk.auth.VerifyTokenManager;
import cn.jiguang.verifysdk.http.Logger;
import cn.jiguang.verifysdk.impl.VerifyInterface;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CtLoginActivity2 extends CycleActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        AuthPageEvent {

    /**
     * Raw "operator" extra; it is also handed to AuthHelperManager to pick the helper, so
     * unrecognised names still reach that lookup.
     */
    private String operatorName = null;

    /**
     * Hosting activity captured in onCreate; every UI and finish call goes through it.
     */
    private Activity activity;

    /**
     * Read from the intent with a default of true; when set, the activity finishes as soon as a
     * verify result has been applied.
     */
    private boolean autoFinish;

    private LoginUIHelper.Operator operator;

    private LoginUIHelper loginController;

    private AuthHelper authHelper;

    /**
     * Counts accepted and refused login presses; it lives on this delegate, so it survives the
     * rebuild after rotation and keeps exhausted attempts disabled.
     */
    private AtomicInteger retryCount = new AtomicInteger(0);

    /**
     * Orientation the current layout was built for; it selects the UiConfig in onCreate and is
     * compared in onConfigurationChanged to decide on a rebuild.
     */
    private int orientation;

    /**
     * Starts from the config's privacyState and then follows the checkbox; it gates the login
     * button and is passed to init so a rebuild keeps the box as the user left it.
     */
    private boolean privacyChecked;

    /**
     * True from onCreate until the first dismiss; getAndSet(false) there makes teardown run once
     * even though both finishLogin and onPause reach it.
     */
    private AtomicBoolean active = new AtomicBoolean(false);

    /**
     * True unless a config exists and turns the close animation off; recomputed on each init.
     */
    private boolean needCloseAnim = true;

    /**
     * State values: 1 loading after a press, 2 result applied, 3 press failed; the initial 0 makes
     * applyState leave the button alone.
     */
    private synchronized void setState(int state) {
        this.state = state;
    }

    // Restores the loading state of the login button after the layout is rebuilt
    private synchronized void applyState() {

        if (1 == state) {
            loginController.showLoading();
        } else if (3 == state) {
            loginController.hideLoading();
        } else if (2 == state) {
            loginController.resetLoading();
            // Login stays enabled only while fewer than three attempts are counted, e.g.
            // retryCount 3 disables it.
            loginController.setLoginEnabled(retryCount.get() < 3);
        }
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {

        this.activity = activity;

        // getUiConfig takes the orientation, so the portrait or landscape config decides the
        // initial privacy state.
        orientation = activity.getResources().getConfiguration().orientation;

        privacyChecked = VerifyTokenManager.getInstance().getUiConfig(orientation).privacyState();

        // Marks the page live before building it, so dismiss has teardown to perform once the page
        // closes.
        active.set(true);

        init(privacyChecked);
    }

    /**
     * Builds or rebuilds the page for the current orientation; called from onCreate and after
     * rotation, and any Throwable is logged and ends in finish rather than propagating.
     */
    private void init(boolean privacyChecked) {

        Intent data = activity.getIntent();

        String mobile = "";

        try {

            // Default set before the extras are read, so a missing intent or an unknown "operator"
            // value is treated as CU.
            operator = LoginUIHelper.Operator.OPERATOR_CU;

            if (null != data) {

                mobile = data.getStringExtra("mobile");

                operatorName = data.getStringExtra("operator");

                autoFinish = data.getBooleanExtra("autoFinish", true);

                if ("CU".equals(operatorName)) {
                    operator = LoginUIHelper.Operator.OPERATOR_CU;
                } else if ("CT".equals(operatorName)) {
                    operator = LoginUIHelper.Operator.OPERATOR_CT;
                } else if ("testUi".equals(operatorName)) {
                    operator = LoginUIHelper.Operator.OPERATOR_TEST_UI;
                }

            } else {
                Logger.warn("CtLoginActivity", "null == intent");
                activity.finish();
            }

            // CU and CT pages require their local helper to report support, otherwise finish is
            // requested; the test UI skips this check.
            if (operator == LoginUIHelper.Operator.OPERATOR_CU) {

                CuAuthHelper cuAuthHelper = CuAuthHelper.getInstance(activity);
                if (null == cuAuthHelper) {
                    Logger.warn("CtLoginActivity", "null == cuAuthHelper");
                    activity.finish();
                }

                if (!cuAuthHelper.isLocalSupported()) {
                    Logger.warn("CtLoginActivity", "cuAuthHelper hasVerifyCall == false");
                    activity.finish();
                }
            } else if (operator == LoginUIHelper.Operator.OPERATOR_CT) {

                CtAuthHelper ctAuthHelper = CtAuthHelper.getInstance(activity.getApplicationContext());
                if (null == ctAuthHelper) {
                    Logger.warn("CtLoginActivity", "null == ctAuthHelper");
                    activity.finish();
                }

                if (!ctAuthHelper.isLocalSupported()) {
                    Logger.warn("CtLoginActivity", "ctAuthHelper hasVerifyCall == false");
                    activity.finish();
                }
            }

            // Helper chosen by the raw operator name, then replaced for the test UI so that flow
            // uses TestUiAuthHelper.
            authHelper = AuthHelperManager.getHelperByChannel(activity.getApplicationContext(), operatorName);
            if (operator == LoginUIHelper.Operator.OPERATOR_TEST_UI) {
                authHelper = TestUiAuthHelper.getInstance();
            }

            // The exhausted flag is recomputed from retryCount, so a page rebuilt after three
            // attempts starts with login disabled.
            loginController = new LoginUIHelper(operator, mobile, privacyChecked, orientation, retryCount.get() >= 3, this, this);

            // With no config the close animation is used.
            needCloseAnim = null == loginController.getConfig() || loginController.getConfig().isNeedCloseAnim();

            // A custom view click first runs the configured callback, then closes the page only if
            // finishOnClick is set.
            loginController.setCustomListener(new CustomViewListener() {
                @Override
                public void onClicked(UiConfig uiConfig) {

                    JVerifyUIClickCallback clickCallback = uiConfig.clickCallback;

                    boolean clickDismiss = uiConfig.finishOnClick;

                    if (null != clickCallback) {
                        clickCallback.onClicked(activity, uiConfig.view);
                    }

                    if (clickDismiss) {
                        finishLogin(needCloseAnim, null);
                    }

                }
            });

            // If the UI cannot be built, the pending login is cancelled with 6003 and the page
            // closed; on success this page becomes the helper's event listener and the helper
            // stays paused until dismiss resumes it.
            if (!loginController.initUi(activity)) {
                if (null != authHelper) {
                    authHelper.cancelLogin(6003);
                }
                activity.finish();
            } else {
                if (null != authHelper) {
                    authHelper.setEventListener(this);
                    authHelper.pause();
                }
            }

            // Without a config or start animation, both transition ids are 0, meaning no
            // animation; negative resource ids are clamped the same way, e.g. enter -1 becomes 0.
            boolean startAnim = null != loginController.getConfig() && loginController.getConfig().isNeedStartAnim();

            if (!startAnim) {
                activity.overridePendingTransition(0, 0);
            } else {

                int enterAnim = loginController.getConfig().getEnterAnimResId();
                int exitAnim = loginController.getConfig().getExitAnimResId();
                enterAnim = enterAnim >= 0 ? enterAnim : 0;
                exitAnim = exitAnim >= 0 ? exitAnim : 0;

                activity.overridePendingTransition(enterAnim, exitAnim);

            }

        } catch (Throwable t) {

            Logger.traceWithThrowable("CtLoginActivity", "init CtLoginActivity error:", t);
            activity.finish();
        }

    }

    /**
     * Written by setState and read by applyState under the same lock.
     */
    private int state = 0;

    @Override
    public void onClick(View v) {

        // Only the return and login buttons are handled; clicks on other ids are ignored.
        switch (v.getId()) {

            case R.id.return_btn:

                finishLogin(needCloseAnim, null);
                break;

            case R.id.login_button:

                // An unchecked privacy box only shows a hint; no attempt is counted and loading
                // never starts.
                if (!privacyChecked) {
                    loginController.showHintToast(activity.getApplicationContext());
                } else {
                    // canRetry counts this press even when it refuses it, so a fourth press raises
                    // the count to 4 and does nothing else.
                    if (canRetry()) {
                        loginController.showLoading();
                        // Recording state 1 lets a rotation during the wait show loading again.
                        setState(1);
                        AuthPageEventSender.sendPageEvent(8, "login button clicked.");
                        try {
                            if (operator == LoginUIHelper.Operator.OPERATOR_CU) {

                                CuAuthHelper.getInstance(activity).setVerifyListener(new VerifyListener() {
                                    @Override
                                    public void onResult(int code, String desc, String operator) {
                                        // Any result code, success or failure, takes the same
                                        // path: after a 300 ms pause on a worker thread, the UI
                                        // thread resets loading, re-enables login while under
                                        // three attempts, records state 2 and finishes if
                                        // autoFinish.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {

                                                try {
                                                    Thread.sleep(300);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }

                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        loginController.resetLoading();
                                                        loginController.setLoginEnabled(retryCount.get() < 3);
                                                        setState(2);

                                                        if (autoFinish) {
                                                            activity.finish();
                                                        }
                                                    }
                                                });

                                            }
                                        }, "CtLoginActivity").start();

                                    }
                                });

                            } else if (operator == LoginUIHelper.Operator.OPERATOR_CT) {
                                CtAuthHelper ctAuthHelper = CtAuthHelper.getInstance(activity.getApplicationContext());
                                if (null != ctAuthHelper) {
                                    // Same flow as CU with enable and reset in the other order;
                                    // when no CT helper exists no listener is registered.
                                    ctAuthHelper.setVerifyListener(new VerifyListener() {
                                        @Override
                                        public void onResult(int code, String desc, String operator) {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    try {
                                                        Thread.sleep(300);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }

                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            loginController.setLoginEnabled(retryCount.get() < 3);
                                                            loginController.resetLoading();
                                                            setState(2);

                                                            if (autoFinish) {
                                                                activity.finish();
                                                            }
                                                        }
                                                    });

                                                }
                                            }, "CtLoginActivity").start();
                                        }
                                    });
                                }

                            } else if (operator == LoginUIHelper.Operator.OPERATOR_TEST_UI) {

                                // Test UI waits 2 seconds off the UI thread before verifying; its
                                // result resets loading and records state 2 but leaves the enabled
                                // state untouched.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {
                                            TimeUnit.SECONDS.sleep(2);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        TestUiAuthHelper.getInstance().verifyWithListener(new VerifyListener() {
                                            @Override
                                            public void onResult(int code, String msg, String operator) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        loginController.resetLoading();
                                                        setState(2);

                                                        if (autoFinish) {
                                                            activity.finish();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }, "testUi").start();


                            }
                        } catch (Throwable t) {
                            // A failure while registering keeps the counted attempt, hides loading
                            // and records state 3 for later restores.
                            Logger.fatal("CtLoginActivity", "click login button error:" + t);
                            loginController.hideLoading();
                            setState(3);
                        }

                    }
                }
                break;
        }
    }

    /**
     * Increments before comparing, so presses 1 to 3 return true and every later press returns
     * false while the counter keeps growing.
     */
    private boolean canRetry() {
        return retryCount.addAndGet(1) <= 3;
    }

    @Override
    public void onBackPressed(Activity activity, SuperCall superCall) {
        finishLogin(needCloseAnim, null);
    }

    /**
     * Cancels the helper's pending login with 6002 and requests finish before dismiss, so the
     * transition chosen in dismiss applies to the closing animation.
     */
    private void finishLogin(boolean animate, RequestCallback<String> stringRequestCallback) {

        if (null != authHelper) {
            authHelper.cancelLogin(6002);
        }
        activity.finish();

        dismiss(animate, stringRequestCallback);

    }

    @Override
    public void onRestart(Activity activity) {
        // Restarts the page video through LoginUIHelper when the activity comes back from being
        // stopped.
        loginController.resumeVideo(activity);
    }

    @Override
    public void dismissLoginPage(boolean animate, final RequestCallback<String> requestCallback) {

        finishLogin(animate, requestCallback);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Only stores the flag; the next login press reads it.
        privacyChecked = isChecked;
    }


    @Override
    public void onPause(Activity activity) {

        // Covers finishes from other paths, such as autoFinish after a result; when finishLogin
        // already ran, active is false and dismiss does nothing.
        if (activity.isFinishing()) {
            dismiss(needCloseAnim, null);
        }
    }

    /**
     * Teardown order: pause video, remove custom views, resume and release the helper, choose the
     * transition, release the UI config, send page event 1, clear listeners and shared flags, then
     * notify the callback.
     */
    private void dismiss(boolean animate, RequestCallback<String> stringRequestCallback) {

        if (active.getAndSet(false)) {

            loginController.pauseVideo(activity);
            loginController.removeCustomViews();

            if (null != authHelper) {
                authHelper.resume();
                authHelper.release();
            }

            JVerifyUIConfig config = loginController.getConfig();

            if (!animate || null == config) {
                activity.overridePendingTransition(0, 0);
            } else {

                int enterAnim = config.getEnterAnimResId();
                int exitAnim = config.getExitAnimResId();
                enterAnim = enterAnim >= 0 ? enterAnim : 0;
                exitAnim = exitAnim >= 0 ? exitAnim : 0;

                activity.overridePendingTransition(enterAnim, exitAnim);

            }

            // The UI config is released by its creation time, with 0 passed when no config exists.
            VerifyInterface.getInstance().releaseUiConfig(null == config ? 0L : config.getCreateTime());

            AuthPageEventSender.sendPageEvent(1, "login activity closed.");
            AuthPageEventSender.clearListener(true);
            // Clears the shared flags that mark a page as showing and a login as running.
            LoginViewInspector.loginShowing.set(false);

            VerifyInterface.getInstance().loginRunning.set(false);

            if (null != stringRequestCallback) {
                stringRequestCallback.onResult(0, "dismiss finished.");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig, SuperCall superCall) {
        // The platform handler runs first; the page is rebuilt only on an actual orientation
        // change, e.g. portrait to landscape, and applyState then restores the loading and enabled
        // state.
        superCall.call();
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            init(privacyChecked);
            applyState();
        }
    }

}
