// Stand-in for the China Mobile one-tap login SDK, written from this project's callers
// (CmSdkFactory); it is not the real SDK.
package com.cmic.sso.sdk.auth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cmic.sso.sdk.activity.LoginAuthActivity;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Token, number pre-fetch and login of the CM one-tap login. Token and pre-fetch answer on a
 * background thread (as after network I/O); a login answers from LoginAuthActivity through
 * AuthPageLogin. Every request logs "request <call> ..." under TAG.
 */
public class SsoClient {

    public static final String TAG = "CmSsoStub";
    // One background thread, ending after a second without work.
    private static final Executor IO = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    private final Context context;
    private SimLine prefetched;

    public SsoClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void setDebug(boolean on) {
        Log.d(TAG, "request setDebug " + on);
        Answer.debug = on;
    }

    public void fetchToken(final String appId, final String appKey, final SsoListener listener) {
        Log.d(TAG, "request fetchToken appId=" + appId);
        IO.execute(new Runnable() {
            @Override
            public void run() {
                SimLine line = Answer.configured(appId, appKey) ? SimLine.read(context) : null;
                Answer.send("fetchToken", listener, Answer.check(appId, appKey, line),
                        line == null ? null : line.token(appId, appKey), null, SimLine.authType(context));
            }
        });
    }

    // The masked number stays here until clearPrefetch or the next openAuthPage uses it.
    public void prefetchNumber(final String appId, final String appKey, final SsoListener listener) {
        Log.d(TAG, "request prefetchNumber appId=" + appId);
        IO.execute(new Runnable() {
            @Override
            public void run() {
                SimLine line = Answer.configured(appId, appKey) ? line(false) : null;
                Answer.send("prefetchNumber", listener, Answer.check(appId, appKey, line), null,
                        line == null ? null : line.masked, null);
            }
        });
    }

    /**
     * Starts LoginAuthActivity (new task, application context) showing the masked number; the
     * login then waits for the user there. A refusal answers on the background thread.
     */
    public void openAuthPage(String appId, String appKey, final SsoListener listener) {
        Log.d(TAG, "request openAuthPage appId=" + appId);
        SimLine line = Answer.configured(appId, appKey) ? line(true) : null;
        int code = Answer.check(appId, appKey, line);
        if (code == SsoListener.OK) {
            AuthPageLogin.start(listener, line.masked, line.token(appId, appKey), SimLine.authType(context));
            try {
                context.startActivity(new Intent(context, LoginAuthActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (RuntimeException e) {
                AuthPageLogin.start(null, null, null, null);
                code = SsoListener.ERR_NO_PAGE;
            }
        }
        final int refusal = code;
        IO.execute(new Runnable() {
            @Override
            public void run() {
                Answer.send("openAuthPage", listener, refusal, null, null, null);
            }
        });
    }

    public synchronized void clearPrefetch() {
        Log.d(TAG, "request clearPrefetch");
        prefetched = null;
    }

    // Finishes the auth page if one shows; a login still waiting there gets no answer.
    public void closeAuthPage() {
        Log.d(TAG, "request closeAuthPage");
        AuthPageLogin.start(null, null, null, null);
        AuthPageLogin.finishPage();
    }

    // The pre-fetched line, or the SIM's line read now; take drops it from the cache.
    private synchronized SimLine line(boolean take) {
        SimLine line = prefetched != null ? prefetched : SimLine.read(context);
        prefetched = take ? null : line;
        return line;
    }
}
