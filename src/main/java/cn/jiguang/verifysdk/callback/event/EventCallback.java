/*
 * Callback that receives an integer event code, a message and optional extra arguments.
 */
package cn.jiguang.verifysdk.callback.event;

public interface EventCallback {
    void onEvent(int code, String msg, Object... eargs);
}
