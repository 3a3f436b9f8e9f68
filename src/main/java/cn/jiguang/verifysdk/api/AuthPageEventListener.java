package cn.jiguang.verifysdk.api;

/**
 * Hears the auth page's events: 1 closed, 2 shown, 3 to 5 a clause opened, 6 and 7 the privacy box
 * checked and unchecked, 8 the login button tapped.
 */
public interface AuthPageEventListener {
    /**
     * code takes the values listed above; msg goes with it.
     */
    void onEvent(int code, String msg);
}
