/*
 * Remembers the last orientation it saw and notifies every registered listener only when a
 * configuration change carries a different orientation.
 */
package cn.jiguang.verifysdk.ui;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

import cn.jiguang.verifysdk.http.Logger;

import java.util.ArrayList;
import java.util.List;

public class OrientationCallbacks implements ComponentCallbacks {
    private int orientation;

    private List<OrientationListener> listeners = new ArrayList<>();

    /**
     * The starting value decides whether the first configuration change dispatches: a config with
     * the same orientation does nothing.
     */
    public OrientationCallbacks(int orientation) {
        this.orientation = orientation;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Logger.trace("CMComponentCallback", "[onConfigurationChanged] new config = " + newConfig);
        // Changes that leave the orientation unchanged, such as other configuration updates,
        // produce no dispatch.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            dispatchOrientation(newConfig.orientation);
        }
    }

    public void onLowMemory() {
    }

    /**
     * Null and duplicate listeners are accepted; nulls are skipped at dispatch and a duplicate is
     * notified once per entry.
     */
    public void addListener(OrientationListener listener) {
        listeners.add(listener);
    }

    private void dispatchOrientation(int orientation) {
        for (OrientationListener listener : listeners) {
            if (null != listener) {
                listener.onOrientationChanged(orientation);
            }
        }
    }
}
