package cn.jiguang.verifysdk.request;

/**
 * Hears a tap on a custom view of the auth page body.
 */
public interface CustomViewListener {
    /**
     * Receives a UiConfig on each tap.
     */
    void onClicked(UiConfig uiConfig);
}
