/*
 * Delegate base that BaseActivity forwards lifecycle and input callbacks to, each method receiving
 * the hosting activity. Plain events default to doing nothing, and methods given a SuperCall run
 * it so stock Activity behavior applies; subclasses override only the events they need.
 */
package cn.jiguang.verifysdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

public abstract class CycleActivity {

    /**
     * Wraps the hosting activity's superclass method; call returns its result boxed, or null for
     * void methods.
     */
    public interface SuperCall {
        Object call();
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {

    }

    public boolean onCreateOptionsMenu(Activity activity, Menu menu, SuperCall superCall) {

        if (null != superCall) {
            // Unboxing expects a Boolean from the SuperCall; with no SuperCall the result is
            // false.
            return (boolean) superCall.call();
        }

        return false;
    }

    public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event, SuperCall superCall) {

        if (null != superCall) {
            return (boolean) superCall.call();
        }

        return false;
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig, SuperCall superCall) {

        if (null != superCall) {
            superCall.call();
        }
    }

    public void onStart(Activity activity, Intent intent) {

    }

    public void onNewIntent(Activity activity, Intent intent) {

    }

    public void onRestart(Activity activity) {

    }

    public void onResume(Activity activity) {

    }

    public void onPause(Activity activity) {

    }

    public void onStop(Activity activity) {

    }

    public void onDestroy(Activity activity) {

    }

    public Resources resolveResources(Activity activity, SuperCall superCall) {

        if (null != superCall) {
            return (Resources) superCall.call();
        }

        return null;
    }

    /**
     * Default back just runs the platform behavior; an override that never calls superCall skips
     * it entirely.
     */
    public void onBackPressed(Activity activity, SuperCall superCall) {

        runSuperCall(superCall);
    }

    private void runSuperCall(SuperCall superCall) {

        if (null != superCall) {
            superCall.call();
        }
    }
}
