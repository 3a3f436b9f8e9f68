/*
 * Receives ForceMobileNetwork's result. callback is the system NetworkCallback to unregister when
 * non-null; both it and network are null on the pre-Lollipop path.
 */
package cn.jiguang.verifysdk.carrier.auth.net;

import android.net.ConnectivityManager;
import android.net.Network;

public interface NetworkListener {

    void onNetworkReady(Network network, String host, ConnectivityManager.NetworkCallback callback);

    void onNetworkError(int errorCode, String error, ConnectivityManager.NetworkCallback callback);

}
