/*
 * Sends a Request as a JSON POST over HTTPS on a background thread and reports the outcome through
 * a ResultCallback. The server is checked against the key store from CertTrustStore, turned into a
 * socket factory by SslSupport. Each call creates its own thread pool and submits one task, so the
 * method returns at once. The callback then runs on that worker thread.
 */
package com.ct.auth.transport;

import com.ct.auth.util.ExceptionHelper;
import com.ct.auth.communication.request.Request;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpPoster {

    public static void postJsonAsync(final String url, final Request request, final ResultCallback callback) {
        ExecutorService executorService = Executors.newCachedThreadPool();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                request.getType().getCode();
                HttpsURLConnection conn = null;
                try {
                    // A URL that does not open an HttpsURLConnection fails this cast, and the
                    // catch below turns that into onError.
                    conn = (HttpsURLConnection) new URL(url).openConnection();
                    // 设置SSL私密传输
                    SSLSocketFactory sslSocketFactory = SslSupport.createSslSocketFactory(CertTrustStore.getTrustStore());
                    conn.setSSLSocketFactory(sslSocketFactory);
                    // 10 s to connect and 30 s to read. Either timeout throws and ends in onError.
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(30 * 1000);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    conn.setRequestProperty("User-Agent", "");

                    // The body is encoded as UTF-8 to match the charset in Content-Type, and
                    // closing the writer also closes the connection's output stream.
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                    bw.write(request.toJson());
                    bw.flush();
                    bw.close();

                    // This waits for the server's status line after the body is sent.
                    int responseCode = conn.getResponseCode();

                    // Only 200 counts as success; any other status, including other 2xx codes,
                    // gets the fixed error message.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        int len;
                        // Copies the body in 1024-byte chunks until read returns -1.
                        while ((len = in.read(buf)) != -1) {
                            baos.write(buf, 0, len);
                        }
                        in.close();
                        // Decodes the collected bytes with the platform default charset.
                        String result = baos.toString();
                        callback.onSuccess(result);
                        baos.close();
                    } else {
                        callback.onError("获取失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception from connecting through reading ends here, including one
                    // thrown by onSuccess, so onError can follow onSuccess.
                    callback.onError("获取失败异常Exception:" + ExceptionHelper.describe(e));
                } finally {
                    //关闭连接
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }
}
