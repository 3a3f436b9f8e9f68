package cn.jiguang.verifysdk.listener;

import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.callback.event.EventCallback;

/**
 * Wraps a caller's listener with its kind, so a result reaches a VerifyListener or an
 * EventCallback the way each expects. The wrapped listener may be null.
 */
public class EventListener {

    /**
     * The type decides the cast in onResult, so it must match the listener's class or a
     * ClassCastException follows.
     */
    public enum EventType {
        VERIFYLISTENER, PRELOGINLISTENERBASE, AUTHPAGEEVENTLISTENER
    }

    private final Object listener;
    private final EventType type;

    public EventListener(Object listener, EventType type) {
        this.listener = listener;
        this.type = type;
    }

    public Object getListener() {
        return listener;
    }

    public void onResult(int code, String msg) {
        // The shorter overloads pass null for the missing operator and number.
        onResult(code, msg, null, null);
    }

    public void onResult(int code, String msg, String operator) {
        onResult(code, msg, operator, null);
    }

    public void onResult(int code, String msg, String operator, String number) {
        // A null listener drops the result without a trace.
        if (null == listener) {
            return;
        }
        // AUTHPAGEEVENTLISTENER matches neither branch, so its results are dropped here.
        if (EventType.VERIFYLISTENER == type) {
            ((VerifyListener) listener).onResult(code, msg, operator);
        } else if (EventType.PRELOGINLISTENERBASE == type) {
            ((EventCallback) listener).onEvent(code, msg, operator, number);
        }
    }
}
