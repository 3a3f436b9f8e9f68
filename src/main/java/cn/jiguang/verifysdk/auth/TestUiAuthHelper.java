/*
 * Runs a UI test of the login flow without a carrier. startUiTest stores the application context
 * and the session, waits one second on a background thread, and then opens CtLoginActivity with
 * constant test values, plus the session's active flag as autoFinish. The page event listener is
 * held only through a weak reference set by setEventListener. closeAuthPage forwards to that
 * listener and then releases it. pause marks the session, and resume drops both the session and
 * the listener.
 */
package cn.jiguang.verifysdk.auth;

import android.content.Context;
import android.content.Intent;

import cn.jiguang.verifysdk.AuthPageEvent;
import cn.jiguang.verifysdk.CtLoginActivity;
import cn.jiguang.verifysdk.api.RequestCallback;
import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.http.Logger;
import cn.jiguang.verifysdk.request.VerifyCall;
import cn.jiguang.verifysdk.ui.AuthHelper;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class TestUiAuthHelper implements AuthHelper {

    /**
     * Weak, so this process-wide singleton does not keep the page listener alive; null until
     * setEventListener, and null again after release or resume.
     */
    private WeakReference<AuthPageEvent> callbackRef;
    /**
     * The application context, not the caller's, so the singleton never holds on to an Activity.
     */
    private Context context;
    private VerifyCall session;

    private TestUiAuthHelper() {
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
     * builds it exactly once.
     */
    private static final class InstanceHolder {
        private static final TestUiAuthHelper INSTANCE = new TestUiAuthHelper();
    }

    public static TestUiAuthHelper getInstance() {
        return TestUiAuthHelper.InstanceHolder.INSTANCE;
    }

    public void startUiTest(Context appContext, VerifyCall call) {
        this.context = appContext.getApplicationContext();
        this.session = call;

        // The delay runs off the caller's thread; an interrupt during the sleep is only printed,
        // and the activity still starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                startLoginActivity();
            }
        }, "UiTestAuthHelper").start();
    }

    /**
     * Writes appId and maskedNumber into the shared session before launching. Any throwable is
     * caught and logged, including one caused by calling this before startUiTest has set the
     * session and context.
     */
    private void startLoginActivity() {
        try {
            session.appId = "testUi";
            session.maskedNumber = "188****8888";

            Intent intent = new Intent();
            intent.setClass(context, CtLoginActivity.class);
            // The start uses the application context, which has no task of its own, so the
            // activity needs a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("mobile", "188****8888");
            intent.putExtra("operator", "testUi");
            intent.putExtra("appId", "testUi");
            intent.putExtra("appSecret", "testUi");
            intent.putExtra("autoFinish", session.active);

            context.startActivity(intent);
        } catch (Throwable e) {
            Logger.error("UiTestAuthHelper", "startLoginActivity failed:" + e);
        }
    }

    @Override
    public void clearCache() {

    }

    @Override
    public void cancelLogin(int code) {

    }

    @Override
    public void closeAuthPage(boolean animate, RequestCallback<String> listener) {
        // Does nothing when no listener was set or it has been collected; release afterwards makes
        // a repeat call a no-op.
        if (null != callbackRef && null != callbackRef.get()) {
            callbackRef.get().dismissLoginPage(animate, listener);
            release();
        }
    }

    @Override
    public void setEventListener(AuthPageEvent listener) {
        callbackRef = new WeakReference<AuthPageEvent>(listener);
    }

    @Override
    public void release() {
        if (null != callbackRef) {
            callbackRef.clear();
            callbackRef = null;
        }
    }

    @Override
    public void pause() {
        if (null != session) {
            // Does nothing when no session is stored, for example after resume.
            session.setAuthStartValue(1);
        }
    }

    @Override
    public void resume() {
        // Resuming drops both the session and the listener, so verifyWithListener after resume
        // has no session to answer.
        if (session != null) {
            session = null;
        }

        callbackRef = null;
    }

    @Override
    public void stop() {

    }

    public void verifyWithListener(VerifyListener listener) {
        // Sends 6001 to the session, if there still is one, before calling the listener, which
        // always receives code 0 with empty token and operator.
        if (null != session) {
            session.sendMessage(6001);
        }

        if (null != listener) {
            listener.onResult(0, "", "");
        }
    }
}
