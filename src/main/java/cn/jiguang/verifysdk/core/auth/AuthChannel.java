package cn.jiguang.verifysdk.core.auth;

import android.os.Bundle;

/**
 * One carrier channel (a carrier SDK or server behind one name). The helpers configure it with
 * initConfig and then ask for a token, a pre-fetched number or a login; every answer comes back
 * through AuthCallback.
 */
public abstract class AuthChannel {

    public static final String CHANNEL_CM = "CM";
    public static final String CHANNEL_CU = "CU";
    public static final String CHANNEL_CU2 = "CU2";
    /**
     * ServerConfig selects channels by the prefixes "CT" and "CU", so CT2, CT3 and CU2 must keep
     * their operator prefix.
     */
    public static final String CT_CHANNEL = "CT2";
    public static final String CT_CHANNEL_ALT = "CT3";

    /**
     * Keys for dispatchOption's what argument.
     */
    public static final int KEY_CLEAR_CACHE = 1;
    public static final int KEY_DEVICE_INFO = 2;
    public static final int CHECK_AVAILABLE = 3;
    public static final int CLOSE_AUTH = 4;
    public static final int OPEN_AUTH = 5;
    public static final int OPTION_LOG_ENABLE = 6;

    public abstract void initConfig(String appId, String appKey, int timeout, Bundle configProperties);

    public abstract void updateConfig(String appId, String appKey, int timeout, Bundle configProperties);

    public abstract void getToken(AuthCallback callback);

    public abstract void preGetPhoneInfo(AuthCallback callback);

    public abstract void loginAuth(AuthCallback callback);

    public abstract String getChannelType();

    /**
     * Channel specific options; a channel answers the ones it knows and returns null otherwise.
     */
    public Object dispatchOption(int what, Object arg) {
        return null;
    }
}
