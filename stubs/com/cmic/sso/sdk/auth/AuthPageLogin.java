// Stand-in for the China Mobile one-tap login SDK, written from this project's callers
// (CmSdkFactory); it is not the real SDK.
package com.cmic.sso.sdk.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * The one login waiting for the user on LoginAuthActivity, and that page while it shows. The
 * page reads the number here and reports the login tap (confirm) or back (cancel).
 */
public final class AuthPageLogin {

    private static final Object LOCK = new Object();
    private static SsoListener listener;
    private static String masked = "";
    private static String token;
    private static String authType;
    private static WeakReference<Activity> page = new WeakReference<>(null);

    // A null listener drops the waiting login without an answer.
    static void start(SsoListener waiting, String maskedNumber, String loginToken, String type) {
        synchronized (LOCK) {
            listener = waiting;
            masked = waiting == null ? "" : maskedNumber;
            token = loginToken;
            authType = type;
        }
    }

    /**
     * The masked number of the waiting login, "" when none waits.
     */
    public static String maskedNumber() {
        synchronized (LOCK) {
            return masked;
        }
    }

    // Called from onCreate (shown) and onDestroy (not shown).
    public static void pageShown(Activity activity, boolean shown) {
        synchronized (LOCK) {
            if (shown || page.get() == activity) {
                page = new WeakReference<>(shown ? activity : null);
            }
        }
    }

    /**
     * The login tap. With the privacy box agreed, answers the waiting login with its token, then
     * finishes the page. Returns false when nothing was answered.
     */
    public static boolean confirm(boolean agreed) {
        Log.d(SsoClient.TAG, "request confirmLogin agreed=" + agreed);
        return agreed && answer("confirmLogin", SsoListener.OK);
    }

    /**
     * Back on the page: answers the waiting login as cancelled; the page finishes itself.
     */
    public static void cancel() {
        Log.d(SsoClient.TAG, "request cancelLogin");
        answer("cancelLogin", SsoListener.ERR_CANCELLED);
    }

    private static boolean answer(String call, int code) {
        SsoListener waiting;
        String[] values;
        synchronized (LOCK) {
            waiting = listener;
            values = new String[] {token, masked, authType};
            start(null, null, null, null);
        }
        if (waiting == null) {
            return false;
        }
        if (code != SsoListener.OK) {
            Answer.send(call, waiting, code, null, null, null);
            return true;
        }
        // The answer comes on the main thread, after the tap has returned, as a page SDK answers.
        final SsoListener answered = waiting;
        final String[] login = values;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Answer.send("confirmLogin", answered, SsoListener.OK, login[0], login[1], login[2]);
                finishPage();
            }
        });
        return true;
    }

    // Activity.finish, on the main thread.
    static void finishPage() {
        final Activity activity;
        synchronized (LOCK) {
            activity = page.get();
        }
        if (activity == null) {
            return;
        }
        Runnable finish = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            finish.run();
        } else {
            new Handler(Looper.getMainLooper()).post(finish);
        }
    }
}
