/*
 * Contract for a carrier authorization helper. It covers the page event listener, lifecycle
 * controls, cache clearing, closing the auth page with a callback, and cancelling login with a
 * code.
 */
package cn.jiguang.verifysdk.ui;

import cn.jiguang.verifysdk.AuthPageEvent;
import cn.jiguang.verifysdk.api.RequestCallback;

public interface AuthHelper {

    void setEventListener(AuthPageEvent event);

    void release();

    void stop();

    void pause();

    void resume();

    void clearCache();

    void closeAuthPage(boolean animate, final RequestCallback<String> callback);

    void cancelLogin(int code);
}
