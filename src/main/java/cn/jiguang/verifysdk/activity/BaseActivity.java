/*
 * Routes Android activity lifecycle and input callbacks to a CycleActivity delegate, which the
 * subclass supplies during onCreate. Plain lifecycle events run the platform implementation first
 * and then notify the delegate. Menu, key, configuration, back and resource requests instead hand
 * the delegate a SuperCall that invokes the platform implementation, so the delegate decides
 * whether and when it runs. When no delegate is set, most overrides fall back to ordinary Activity
 * behavior.
 */
package cn.jiguang.verifysdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

public abstract class BaseActivity extends Activity {

    /**
     * Delegate set once in onCreate; null means no delegate, and every callback checks for that
     * before using it.
     */
    CycleActivity cycleActivity;

    /**
     * Called only from onCreate, after the platform onCreate; returning null leaves the activity
     * with stock behavior.
     */
    public abstract CycleActivity getCycleActivity();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned only after super.onCreate, so any callback the platform fires before this
        // point, such as getResources, sees a null delegate and uses the platform path.
        cycleActivity = getCycleActivity();

        if (null != cycleActivity) {
            cycleActivity.onCreate(this, savedInstanceState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        if (null != cycleActivity) {

            // The delegate's return value becomes the menu result; the SuperCall yields the
            // platform's boolean boxed as an Object, which CycleActivity's default casts back.
            return cycleActivity.onCreateOptionsMenu(this, menu, new CycleActivity.SuperCall() {
                @Override
                public Object call() {
                    return BaseActivity.super.onCreateOptionsMenu(menu);
                }
            });

        } else {

            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (null != cycleActivity) {
            // Runs after super.onConfigurationChanged, so the delegate sees the activity already
            // updated for newConfig.
            cycleActivity.onConfigurationChanged(this, newConfig, new CycleActivity.SuperCall() {
                @Override
                public Object call() {
                    BaseActivity.super.onConfigurationChanged(newConfig);
                    return null;
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        if (null != cycleActivity) {

            // Returning true from the delegate marks the key as handled; the SuperCall gives the
            // platform result for delegates that do not handle the key themselves.
            return cycleActivity.onKeyDown(this, keyCode, event, new CycleActivity.SuperCall() {
                @Override
                public Object call() {
                    return BaseActivity.super.onKeyDown(keyCode, event);
                }
            });

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (null != cycleActivity) {
            // Passes the intent the activity currently holds rather than one supplied by the
            // platform.
            cycleActivity.onStart(this, getIntent());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

        if (null != cycleActivity) {
            // Only the delegate sees the new intent here; getIntent keeps returning the launching
            // intent unless the delegate replaces it.
            cycleActivity.onNewIntent(this, intent);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (null != cycleActivity) {
            cycleActivity.onRestart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (null != cycleActivity) {
            cycleActivity.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (null != cycleActivity) {
            cycleActivity.onPause(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (null != cycleActivity) {
            cycleActivity.onStop(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (null != cycleActivity) {
            cycleActivity.onDestroy(this);
        }
    }

    @Override
    public void onBackPressed() {
        // With a delegate present, the platform back handling runs only through the SuperCall.
        // With no delegate, the platform back handling runs directly.
        if (null != cycleActivity) {
            cycleActivity.onBackPressed(this, new CycleActivity.SuperCall() {
                @Override
                public Object call() {
                    BaseActivity.super.onBackPressed();
                    return null;
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public Resources getResources() {

        if (null != cycleActivity) {

            // The delegate may substitute its own Resources; a null result from it means the
            // platform's Resources are returned instead.
            Resources resources = cycleActivity.resolveResources(this, new CycleActivity.SuperCall() {
                @Override
                public Object call() {
                    return BaseActivity.super.getResources();
                }
            });

            if (null != resources) {
                return resources;
            } else {
                return super.getResources();
            }

        } else {

            return super.getResources();
        }
    }

}
