/*
 * Holds a single static auth-page event listener and forwards events to it. Events are dropped
 * with a warning while no listener is set. Every method synchronizes on the class, so setting,
 * clearing and sending do not interleave.
 */
package cn.jiguang.verifysdk.ui;

import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.http.Logger;

public class AuthPageEventSender {
    private static boolean listenerDisabled = false;
    private static AuthPageEventListener listener;

    public static synchronized void sendPageEvent(int code, String msg) {
        if (null != listener) {
            listener.onEvent(code, msg);
        } else {
            Logger.warn("AuthPageEventSender", "[sendPageEvent] event discard when listener is null. code = " + code);
        }
    }

    public static synchronized void setListener(AuthPageEventListener l) {
        listener = l;
    }

    public static synchronized void disableListener() {
        listenerDisabled = true;
    }

    /**
     * After disableListener has run, only a clear from the auth activity removes the listener.
     * Before that, any caller clears it. No method here sets the flag back to false.
     */
    public static synchronized void clearListener(boolean isAuthActivity) {
        // listenerDisabled 为 true 时，仅在 isAuthActivity 为 true 时清除
        if (listenerDisabled && isAuthActivity) {
            listener = null;
        } else if (!listenerDisabled) {
            listener = null;
        }
    }
}
