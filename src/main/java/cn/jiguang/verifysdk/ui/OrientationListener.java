/*
 * Receives the new orientation from OrientationCallbacks after it changes.
 */
package cn.jiguang.verifysdk.ui;

public interface OrientationListener {
    void onOrientationChanged(int orientation);
}
