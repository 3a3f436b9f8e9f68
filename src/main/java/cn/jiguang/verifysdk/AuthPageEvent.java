package cn.jiguang.verifysdk;

import cn.jiguang.verifysdk.api.RequestCallback;

/**
 * The showing auth page, as the carrier helpers reach it to close it.
 */
public interface AuthPageEvent {
    /**
     * animate picks an animated close; callback hears how the close went.
     */
    void dismissLoginPage(boolean animate, RequestCallback<String> callback);
}
