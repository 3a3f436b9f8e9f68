package cn.jiguang.verifysdk.api;

/**
 * How loginAuthWithSettings runs: its timeout in ms, whether the page closes itself after the
 * result, and who hears the page's events.
 */
public class LoginSettings {
    /**
     * Defaults: a 10000 ms timeout and a page that closes itself. The listener stays null until
     * set, so events go unheard.
     */
    private int timeout = 10000;
    private boolean autoFinish = true;
    private AuthPageEventListener authPageEventListener;

    public int getTimeout() {
        return timeout;
    }

    /**
     * Stored as given; zero or negative values are not checked here.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isAutoFinish() {
        return autoFinish;
    }

    public void setAutoFinish(boolean autoFinish) {
        this.autoFinish = autoFinish;
    }

    public AuthPageEventListener getAuthPageEventListener() {
        return authPageEventListener;
    }

    public void setAuthPageEventListener(AuthPageEventListener authPageEventListener) {
        this.authPageEventListener = authPageEventListener;
    }
}
