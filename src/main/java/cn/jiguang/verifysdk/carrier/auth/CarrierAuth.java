/*
 * Obtains a carrier access code by sending a signed, encrypted request over mobile data.
 * getPhoneNumber stores the caller's callback, then either posts straight away when the active
 * network is already mobile or asks ForceMobileNetwork for a cellular route, whose preAuthListener
 * then calls requestAuth. requestAuth builds the form body, posts it and parses the reply with
 * AuthResponse: result 0 reports success, 30002 starts one executor task per returned redirect
 * URL, and any other result reports an error. The singleton's callback, aesKey and executor are
 * shared by every path, so init must run before getPhoneNumber, and a later getPhoneNumber
 * replaces the callback and key seen by requests still in flight.
 */
package cn.jiguang.verifysdk.carrier.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import cn.jiguang.verifysdk.carrier.auth.net.AesCrypto;
import cn.jiguang.verifysdk.carrier.auth.net.AuthCallback;
import cn.jiguang.verifysdk.carrier.auth.net.HexUtils;
import cn.jiguang.verifysdk.carrier.auth.net.ForceMobileNetwork;
import cn.jiguang.verifysdk.carrier.auth.net.NetworkListener;
import cn.jiguang.verifysdk.carrier.ct.client.auth.net.SignUtils;
import cn.jiguang.verifysdk.carrier.auth.response.AuthResponse;
import cn.jiguang.verifysdk.http.AndroidUtils;
import cn.jiguang.verifysdk.http.CryptoUtils;
import cn.jiguang.verifysdk.http.HttpRequest;
import cn.jiguang.verifysdk.http.HttpResponse;
import cn.jiguang.verifysdk.http.HttpUtils;
import cn.jiguang.verifysdk.http.Logger;

import java.net.HttpURLConnection;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CarrierAuth {

    /**
     * Created lazily by getInstance and then returned to every caller.
     */
    private static CarrierAuth instance;
    /**
     * Runs the redirect tasks for result 30002. redirectListener shuts it down after a redirect
     * succeeds, and requestAuth makes a new pool when it finds it shut down.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(5);
    private Context context;
    private String appId;
    private String signKey;
    /**
     * Key of the most recent requestAuth call. redirectListener decrypts with it, so a redirect
     * reply only decrypts if no newer request has replaced the key.
     */
    private String aesKey;
    /**
     * Set by getPhoneNumber and may be null, in which case every outcome is dropped.
     */
    private AuthCallback callback;

    private CarrierAuth() {

    }

    /**
     * The outer null test skips the lock once the instance exists; the inner test stops two
     * threads that both saw null from each creating one.
     */
    public static CarrierAuth getInstance() {
        if (instance == null) {
            synchronized (CarrierAuth.class) {
                if (instance == null) {
                    instance = new CarrierAuth();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before getPhoneNumber: context is used for the network checks, and appId and
     * signKey go into every request body and signature.
     */
    public void init(Context context, String appId, String signKey) {
        this.context = context;
        this.appId = appId;
        this.signKey = signKey;
    }

    /*
     * 请求授权
     * @param network 网络对象
     * @param url 授权地址
     * */
    private void requestAuth(Network network, String url) {
        // A new 16-character key for each request, also stored in the field so that redirect
        // replies can be decrypted with the same key.
        String aesKey = this.aesKey = AesCrypto.generateAesKey();
        String timestamp = String.valueOf(System.currentTimeMillis());
        // The payload is the current time in milliseconds plus a fixed business type, sent only in
        // encrypted form as paramStr.
        String data = "timestamp=" + timestamp + "&bussinessType=jy";
        String encryptData = AesCrypto.encrypt(data, aesKey);
        String paramKey = "";
        try {
            // The AES key is wrapped with this embedded RSA public key and sent as paramKey. If
            // loading or encrypting fails, the error is only logged and the request still goes out
            // with an empty paramKey.
            RSAPublicKey publicKey = CryptoUtils.loadPublicKey("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC5se07mkN71qsSJHjZ2Z0+Z+4LlLvf2sz7Md38VAa3EmAOvI7vZp3hbAxicL724ylcmisTPtZQhT/9C+25AELqy9PN9JmzKpwoVTUoJvxG4BoyT49+gGVl6s6zo1byNoHUzTfkmRfmC9MC53HvG8GwKP5xtcdptFjAIcgIR7oAWQIDAQAB");
            paramKey = CryptoUtils.rsaEncrypt(aesKey, publicKey);
        } catch (Throwable e) {
            Logger.fatal("CtAuthor", e.getMessage());
        }
        String clientType = "Android-30100";
        String format = "json";
        String version = "1.5";
        // The signature input is the values joined with no separators in this fixed order, so
        // adding a field or reordering changes the signature.
        String signStr = appId + clientType + format + paramKey + encryptData + version;
        String sign = HexUtils.toHex(SignUtils.sign(signStr, signKey));
        HttpRequest request = new HttpRequest(url);
        // network is null when the active network was already mobile, and the cellular Network
        // from preAuthListener otherwise.
        request.setNetwork(network);
        request.setConnectTimeout(20000);
        request.setReadTimeout(20000);
        request.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        StringBuilder builder = new StringBuilder();
        // The body carries the same values as the signature input, with sign appended last.
        builder.append("appId=").append(appId).append("&clientType=").append(clientType)
                .append("&format=").append(format).append("&paramKey=").append(paramKey)
                .append("&paramStr=").append(encryptData)
                .append("&version=").append(version)
                .append("&sign=").append(sign);
        HttpResponse response = HttpUtils.httpPost(request, builder.toString(), null);
        int responseCode = response.getResponseCode();
        String content = response.getResponseBody();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            Logger.trace("CtAuthor", "content:" + content);
            AuthResponse authResponse = new AuthResponse();
            // parse decrypts the data field with this request's key; a 0 result whose data can't
            // be read is turned into -1 and falls to the error branch.
            authResponse.parse(content, aesKey);
            if (authResponse.getResultCode() == 0) {
                if (callback != null) {
                    callback.onSuccess(authResponse.getResultCode(), authResponse.getAccessCode(), authResponse.getMessage(),authResponse.getOperatorType());
                }
            } else if (authResponse.getResultCode() == 30002) {
                // Each redirect URL gets its own task, so several tasks may call back, and more
                // than one success report is possible.
                final ArrayList<String> urls = authResponse.getUrls();
                // A pool shut down by an earlier redirect success rejects new tasks, so a fresh
                // one is created first.
                if (executor.isShutdown()) {
                    executor = Executors.newFixedThreadPool(5);
                }
                for (int i = 0; i < urls.size(); i++) {
                    final String redirectUrl = urls.get(i);
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // On an active mobile network the redirect URL gets a full signed
                                // POST through requestAuth with a new key. Otherwise a cellular
                                // route is requested and redirectListener sends a plain GET.
                                if (AndroidUtils.isMobileNetwork(context)) {
                                    requestAuth(null, redirectUrl);
                                } else {
                                    ForceMobileNetwork.connect(context, redirectUrl, redirectListener);
                                }
                            } catch (Throwable e) {
                                // A failure in either branch is reported with code 30002 and the
                                // exception message.
                                if (callback != null) {
                                    callback.onError(30002, "recheck token error:" + e.getMessage());
                                }
                            }
                        }
                    });
                }

            } else {
                if (callback != null) {
                    callback.onError(authResponse.getResultCode(), authResponse.getMessage());
                }
            }
        } else {
            if (callback != null) {
                callback.onError(responseCode, content);
            }
        }
    }

    /*
     * 获取号码
     * @param callback 获取中间token的回调
     * */
    public void getPhoneNumber(AuthCallback callback) {
        this.callback = callback;
        // With mobile data off nothing is sent and the callback gets -10001 right away.
        if (AndroidUtils.isMobileDataEnabled(context, false)) {
            // An already-mobile active network is used directly. Otherwise the same request is
            // sent from preAuthListener once a cellular network is available.
            if (AndroidUtils.isMobileNetwork(context)) {
                requestAuth(null, "https://id6.me/auth/preauth.do");
            } else {
                ForceMobileNetwork.connect(context, "https://id6.me/auth/preauth.do", preAuthListener);
            }
        } else {
            if (callback != null) {
                callback.onError(-10001, "取号失败，手机网络不可用");
            }
        }

    }

    /*
     * 预取号监听器
     * */
    private NetworkListener preAuthListener = new NetworkListener() {

        // Sends the pre-auth request, then unregisters the system callback, which is non-null only
        // on the Lollipop path. If requestAuth throws, this unregister is skipped, but
        // ForceMobileNetwork passes the same callback to onNetworkError, which unregisters it.
        @Override
        public void onNetworkReady(Network network, String host, ConnectivityManager.NetworkCallback callback) {
            requestAuth(network, host);
            if (callback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager cm = (ConnectivityManager) CarrierAuth.this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    cm.unregisterNetworkCallback(callback);
                }
            }
        }

        // The error code comes from ForceMobileNetwork, where every shown case uses -1. The
        // message is prefixed before it reaches the caller's callback.
        @Override
        public void onNetworkError(int errorCode, String error, ConnectivityManager.NetworkCallback callback) {
            Logger.fatal("CtAuthor", error);
            if (CarrierAuth.this.callback != null) {
                CarrierAuth.this.callback.onError(errorCode, "mobile network error:" + error);
            }
            if (callback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager cm = (ConnectivityManager) CarrierAuth.this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    cm.unregisterNetworkCallback(callback);
                }
            }
        }
    };

    /*
     * 重定向监听器
     * */
    private NetworkListener redirectListener = new NetworkListener() {
        // Fetches the redirect URL with a GET on the cellular network and decrypts the reply with
        // the current aesKey field. After a success the pool is shut down: it accepts no new
        // tasks, but tasks already submitted still run.
        @Override
        public void onNetworkReady(Network network, String host, ConnectivityManager.NetworkCallback callback) {
            HttpRequest request = new HttpRequest(host);
            request.setNetwork(network);
            HttpResponse response = HttpUtils.httpGet(request);
            int responseCode = response.getResponseCode();
            String content = response.getResponseBody();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Logger.trace("CtAuthor", "content:" + content);
                AuthResponse authResponse = new AuthResponse();
                authResponse.parse(content, aesKey);
                if (authResponse.getResultCode() == 0) {
                    if (CarrierAuth.this.callback != null) {
                        CarrierAuth.this.callback.onSuccess(authResponse.getResultCode(), authResponse.getAccessCode(), authResponse.getMessage(),authResponse.getOperatorType());
                    }
                    if (!executor.isShutdown()) {
                        executor.shutdown();
                    }
                } else if (CarrierAuth.this.callback != null) {
                    CarrierAuth.this.callback.onError(authResponse.getResultCode(), authResponse.getMessage());
                }
            } else if (CarrierAuth.this.callback != null) {
                CarrierAuth.this.callback.onError(responseCode, content);
            }
            // Releases the cellular request on the Lollipop path; on the older path callback is
            // always null.
            if (callback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager cm = (ConnectivityManager) CarrierAuth.this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    cm.unregisterNetworkCallback(callback);
                }
            }
        }

        // Same handling as the pre-auth error path, with a different log prefix.
        @Override
        public void onNetworkError(int errorCode, String error, ConnectivityManager.NetworkCallback callback) {
            Logger.fatal("CtAuthor", "redirectCallback error:" + error);
            if (CarrierAuth.this.callback != null) {
                CarrierAuth.this.callback.onError(errorCode, "mobile network error:" + error);
            }
            if (callback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ConnectivityManager cm = (ConnectivityManager) CarrierAuth.this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    cm.unregisterNetworkCallback(callback);
                }
            }
        }

    };

}
