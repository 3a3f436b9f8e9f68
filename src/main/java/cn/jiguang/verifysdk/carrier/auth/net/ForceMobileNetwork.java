/*
 * Routes traffic for a URL over cellular data and tells a NetworkListener when it is ready or has
 * failed. connect picks the path by API level. From Lollipop on, requestNetwork asks
 * ConnectivityManager for a cellular network with internet access and hands the Network and the
 * system callback to the listener, which must unregister it. Older devices use reflection:
 * startUsingNetworkFeature enables the HIPRI mobile type, then requestRouteToHost routes the URL's
 * host through it, and the listener gets a null network and callback. Every error reported from
 * here uses code -1.
 */
package cn.jiguang.verifysdk.carrier.auth.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.verifysdk.http.Logger;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ForceMobileNetwork {

    /**
     * Exceptions thrown by the listener's onNetworkReady go to onNetworkError with the same
     * callback, so it can still be unregistered. onLost only logs. If ConnectivityManager is null,
     * nothing is requested and the listener is never called.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void requestNetwork(final Context context, final String host, final NetworkListener listener) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        NetworkRequest request = builder.build();
        if (connectivityManager != null) {
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    Logger.trace("FroceMobileUtils", "onAvailable");
                    try {
                        if (listener != null) {
                            listener.onNetworkReady(network, host, this);
                        }
                    } catch (Throwable th) {
                        if (listener != null) {
                            listener.onNetworkError(-1, "unknown error:" + th.getMessage(), this);
                        }
                    }
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    Logger.trace("FroceMobileUtils", "onLost");
                }
            };
            connectivityManager.requestNetwork(request, callback);
        }
    }

    /**
     * Pre-Lollipop path. The checks before asyncExecute call the listener on the caller's thread,
     * and the route step calls it from a background task.
     */
    private static void forceMobileConnection(final Context context, final String host, final NetworkListener listener) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivityManager) {
            Logger.trace("FroceMobileUtils", "ConnectivityManager is null, cannot try to force a mobile connection");
            if (listener != null) {
                listener.onNetworkError(-1, "ConnectivityManager is null", null);
            }
            return;
        }

        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
        if (null == info) {
            if (listener != null) {
                listener.onNetworkError(-1, "mobile network info is null", null);
            }
            return;
        }
        NetworkInfo.State state = info.getState();
        Logger.trace("FroceMobileUtils", " network state: " + state);

        // Already has connection so no more action is needed
        if (0 == state.compareTo(NetworkInfo.State.CONNECTED)) {
            if (listener != null) {
                listener.onNetworkReady(null, host, null);
            }
            return;
        }

        // If reflection fails, the exception is swallowed and result stays 0, so the code below
        // reports the network as ready.
        int result = 0;
        try {
            Method method = connectivityManager.getClass().getMethod("startUsingNetworkFeature", int.class, String.class);
            result = (Integer) method.invoke(connectivityManager, ConnectivityManager.TYPE_MOBILE, "enableHIPRI");

        } catch (Exception e) {
        }

        Logger.trace("FroceMobileUtils", "startUsingNetworkFeature for enableHIPRI result: " + result);

        // General error case
        if (-1 == result) {
            Logger.fatal("FroceMobileUtils", "Wrong result of startUsingNetworkFeature, maybe problems");
            if (listener != null) {
                listener.onNetworkError(-1, "Wrong result of startUsingNetworkFeature", null);
            }
            return;
        }

        // No additional settings needed
        if (0 == result) {
            Logger.trace("FroceMobileUtils", "No need to perform additional network settings");
            if (listener != null) {
                listener.onNetworkReady(null, host, null);
            }
            return;
        }

        String hostAddress = extractHost(host);
        Logger.trace("FroceMobileUtils", "Source address: " + host);
        Logger.trace("FroceMobileUtils", "Destination host address to route: " + hostAddress);
        if (TextUtils.isEmpty(hostAddress)) {
            hostAddress = host;
        }

        // Resolution may do a DNS lookup on the calling thread. -1 means the name could not be
        // resolved.
        final int ip = resolveIpv4(hostAddress);
        if (-1 == ip) {
            Logger.fatal("FroceMobileUtils", "Wrong host address transformation, result was -1");
            if (listener != null) {
                listener.onNetworkError(-1, "Wrong host address", null);
            }
            return;
        }

        JCoreInterface.asyncExecute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Wait up to 30 seconds for the HIPRI connection before requesting a route
                    int secondsWaited = 0;
                    // After 30 tries the loop ends and the route is requested anyway. A null
                    // NetworkInfo here throws and ends in onNetworkError.
                    while (secondsWaited < 30) {
                        NetworkInfo.State state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
                        if (0 != NetworkInfo.State.CONNECTED.compareTo(state)) {
                            ++secondsWaited;
                            Thread.sleep(1000);
                        } else {
                            break;
                        }
                    }
                    // A reflection failure leaves false, which is reported as an error.
                    boolean resultBool = false;
                    try {
                        Method method = connectivityManager.getClass().getMethod(
                                "requestRouteToHost", int.class, int.class);
                        resultBool = Boolean.TRUE.equals(
                                method.invoke(connectivityManager, ConnectivityManager.TYPE_MOBILE_HIPRI, ip));
                    } catch (Exception ex) {
                    }
                    Logger.trace("FroceMobileUtils", "requestRouteToHost result: " + resultBool);
                    if (!resultBool) {
                        Logger.fatal("FroceMobileUtils", "Wrong requestRouteToHost result: " + "expected true, but was " + resultBool);
                        if (listener != null) {
                            listener.onNetworkError(-1, "Wrong requestRouteToHost result", null);
                        }
                    } else {
                        if (listener != null) {
                            listener.onNetworkReady(null, host, null);
                        }
                    }
                } catch (Throwable t) {
                    if (listener != null) {
                        listener.onNetworkError(-1, "unknown error:" + t.getMessage(), null);
                    }
                }
            }
        });
    }

    /**
     * Strips the scheme, then everything from the first ':', '/' or '?'. "://" at index 0 is not
     * stripped. For "host/a:b" the ':' cut gives "host/a", then the '/' cut gives "host".
     */
    public static String extractHost(String source) {
        int indexStart = source.indexOf("://");
        if (indexStart > 0) {
            source = source.substring(indexStart + 3);
        }
        int indexEnd = source.indexOf(":");
        if (indexEnd >= 0) {
            source = source.substring(0, indexEnd);
        }
        indexEnd = source.indexOf("/");
        if (indexEnd >= 0) {
            source = source.substring(0, indexEnd);
        }
        indexEnd = source.indexOf("?");
        if (indexEnd >= 0) {
            source = source.substring(0, indexEnd);
        }
        return source;
    }

    private static int resolveIpv4(String domain) {
        try {
            InetAddress address = InetAddress.getByName(domain);
            byte[] addrBytes = address.getAddress();
            // Pack the first four address bytes into an int, lowest byte first
            return ((addrBytes[3] & 0xff) << 24)
                    | ((addrBytes[2] & 0xff) << 16)
                    | ((addrBytes[1] & 0xff) << 8)
                    | (addrBytes[0] & 0xff);
        } catch (UnknownHostException e) {
        }
        return -1;
    }

    /**
     * The Lollipop path always answers through the system callback. The older path may answer
     * synchronously, before connect returns.
     */
    public static void connect(Context context, String host, NetworkListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requestNetwork(context, host, listener);
        } else {
            forceMobileConnection(context, host, listener);
        }
    }

}
