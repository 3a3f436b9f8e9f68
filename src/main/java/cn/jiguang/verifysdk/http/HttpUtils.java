/*
 * Performs blocking GET and POST calls with HttpURLConnection and turns every outcome into an
 * HttpResponse instead of throwing. Both paths open the connection through the request's Network
 * when one is set on API 21 or later, apply its headers and timeouts, read the body line by line,
 * and close the reader before disconnecting. Failures become local codes: 3001 for a timeout, 3003
 * for an unknown host, 3004 for a bad URL and 2998 for any other IOException. Only the POST path
 * customizes HTTPS, rebuilding the shared static sslContext and trustManager on each call.
 */
package cn.jiguang.verifysdk.http;

import android.net.Network;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class HttpUtils {
    /**
     * Notified before the request body is sent and after the response is read.
     */
    public interface HttpCallback {
        /**
         * Called in httpPost just before the body is written.
         */
        public void onStart();

        /**
         * Called only after the whole reply has been read; if an exception occurs first, onStart
         * has run with no matching onFinish.
         */
        public void onFinish();
    }

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z",
            Locale.ENGLISH);
    /**
     * Rebuilt by createSslContext on every HTTPS post; httpPost only checks that both are non-null
     * before building its own local context.
     */
    public static SSLContext sslContext = null;
    public static TrustManager trustManager = null;

    /**
     * Returns null only for a null request; any other call returns a response. No method is set,
     * so HttpURLConnection sends its default GET.
     */
    public static HttpResponse httpGet(HttpRequest request) {
        if (request == null)
            return null;
        HttpResponse response = new HttpResponse(request.getUrl());
        HttpURLConnection connection = null;
        BufferedReader reader = null;

        try {
            URL url = new URL(request.getUrl());
            try {
				Network network = request.getNetwork();
				// Network.openConnection exists from API 21, so older devices or a null network
				// fall back to the default route.
				if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					connection = (HttpURLConnection) network.openConnection(url);
				} else {
					connection = (HttpURLConnection) url.openConnection();
				}

                applyRequestConfig(request, connection);

                // getInputStream throws for HTTP error statuses, so such replies end in the catch
                // below with a local code instead of the server's status.
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String str = null;
                while ((str = reader.readLine()) != null) {
                    // Each line gets a trailing newline, so "ok" becomes "ok\n" and CRLF line ends
                    // become LF.
                    builder.append(str).append("\n");
                }
                response.setResponseBody(builder.toString());
                // The status and cache headers are copied only after the body has been read in
                // full.
                applyResponseInfo(connection, response);
            } catch (IOException e) {
                Logger.config("HttpUtils", "httpGet e:" + e);
                // 2998 is the default; the checks below refine it to 3001 for a timeout or 3003
                // for an unknown host, and any other IOException keeps 2998. Logger.config
                // discards its message, so these failures leave no log.
                response.setResponseCode(2998);
                response.setResponseBody("网络错误");
                if (e instanceof SocketTimeoutException) {
                    response.setResponseCode(3001);
                    response.setResponseBody("请求超时");
                } else if (e instanceof UnknownHostException) {
                    response.setResponseCode(3003);
                    response.setResponseBody("域名无效");
                }
            } finally {
                // The reader is closed before disconnecting; a close failure is only passed to the
                // logger.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Logger.config("HttpUtils", "httpGet e:" + e);
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // new URL throws outside the inner try, so a malformed URL skips the IOException
            // branch and lands here.
            response.setResponseCode(3004);
            response.setResponseBody("MalformedURLException");
        }
        return response;
    }

    /**
     * Assigns trustManager first; if getInstance or init throws, the error is only passed to the
     * logger and sslContext keeps its previous value.
     */
    public static void createSslContext() {
        try {
            trustManager = new DefaultTrustManager();
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
        } catch (NoSuchAlgorithmException e) {
            Logger.config("HttpUtils", "createSSLConnection e:" + e);
        } catch (KeyManagementException e) {
            Logger.config("HttpUtils", "createSSLConnection e:" + e);
        }
    }

    /**
     * Returns null only for a null request. Unlike httpGet it sets the method, writes the body and
     * reads error replies too, so the server's status reaches the caller.
     */
    public static HttpResponse httpPost(HttpRequest request, String body, HttpCallback callback) {
        if (request == null) {
            return null;
        }
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        HttpResponse response = new HttpResponse(request.getUrl());
        URL url = null;
        try {
			url = new URL(request.getUrl());
            try {
				Network network = request.getNetwork();
				if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					connection = (HttpURLConnection) network.openConnection(url);
				} else {
					connection = (HttpURLConnection) url.openConnection();
				}

                if (connection instanceof HttpsURLConnection) {
                    createSslContext();
                    // If createSslContext failed, neither the socket factory nor the
                    // HostMatchVerifier is set and the connection keeps the platform defaults.
                    if (sslContext != null && trustManager != null) {

                        // null trust managers: the platform defaults verify the server certificate
                        SSLContext sslContext = SSLContext.getInstance("TLS");
                        sslContext.init(null, null, new SecureRandom());

                        // A failure here is only printed; the host verifier below is still
                        // installed.
                        try {
                            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ((HttpsURLConnection) connection).setHostnameVerifier(
                                new HostMatchVerifier(connection.getURL().getHost()));
                    }
                }
                // These defaults are set before applyRequestConfig, so a request header with the
                // same name replaces them.
                connection.setRequestProperty("Charset", "UTF-8");
                connection.setRequestProperty("content-type", "application/json;charset=UTF-8");
                applyRequestConfig(request, connection);

                // The method and output flag must be set before getOutputStream, which opens the
                // connection.
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);

                if (null != callback) {
                    callback.onStart();
                }

                // A null body throws NullPointerException here, which skips the IOException branch
                // and ends in the outer Throwable branch as code -1.
                connection.getOutputStream().write(body.getBytes());

                // Replies other than 200 are read from the error stream, so the server's error
                // body is kept.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                } else {
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));

                }
                StringBuilder builder = new StringBuilder();
                String str = null;
                while ((str = reader.readLine()) != null) {
                    builder.append(str).append("\n");
                }

                if (null != callback) {
                    callback.onFinish();
                }

                response.setResponseBody(builder.toString());
                // Stores the real server status, including non-200 values, unlike the local codes
                // set in the catch branches.
                response.setResponseCode(connection.getResponseCode());
                response.putHeader("expires", connection.getHeaderField("Expires"));
                response.putHeader("cache-control", connection.getHeaderField("Cache-Control"));
            } catch (IOException e) {
                Logger.config("HttpUtils", "httpPost e:" + e);
                response.setResponseCode(2998);
                response.setResponseBody("网络错误");
                if (e instanceof SocketTimeoutException) {
                    response.setResponseCode(3001);
                    response.setResponseBody("请求超时");
                } else if (e instanceof UnknownHostException) {
                    response.setResponseCode(3003);
                    response.setResponseBody("域名无效");
                }
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Logger.config("HttpUtils", "httpPost e:" + e);
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } catch (MalformedURLException e) {
            response.setResponseCode(3004);
            response.setResponseBody("MalformedURLException");
        } catch (Throwable e) {
			response.setResponseCode(-1);
            response.setResponseBody("unknown network error");
			Logger.debug("HttpUtils", "[httpPost] unknown error. e = " + e.getMessage());
		}
        return response;
    }

    /**
     * Headers go first, then the timeouts; a -1 leaves the connection default, while 0 means no
     * timeout in HttpURLConnection.
     */
    private static void applyRequestConfig(HttpRequest request, HttpURLConnection connection) {
        if (request == null || connection == null)
            return;
        applyHeaders(request.getHeaders(), connection);
        if (request.getConnectTimeout() >= 0)
            connection.setConnectTimeout(request.getConnectTimeout());
        if (request.getReadTimeout() >= 0)
            connection.setReadTimeout(request.getReadTimeout());
    }

    /**
     * apply headers, skipping the reserved ones
     */
    public static void applyHeaders(Map<String, String> headers, HttpURLConnection connection) {
        // A null or empty map does nothing; HashUtils.isReservedHeader decides which names are
        // skipped.
        if (headers == null || headers.size() == 0 || connection == null)
            return;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (!HashUtils.isReservedHeader(entry.getKey()))
                connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * copy the response code and cache headers into the response
     */
    private static void applyResponseInfo(HttpURLConnection connection, HttpResponse response) throws IOException {
        // Used only by httpGet; an IOException from getResponseCode propagates to its catch
        // branch.
        if (response == null || connection == null)
            return;
        response.setResponseCode(connection.getResponseCode());
        response.putHeader("expires", connection.getHeaderField("Expires"));
        response.putHeader("cache-control", connection.getHeaderField("Cache-Control"));
    }
}
