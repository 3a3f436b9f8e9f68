package cn.jiguang.verifysdk.http;

import android.text.TextUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Accepts a host only when it exactly equals the host given at construction and the session's
 * certificate is issued for it.
 */
public class HostMatchVerifier implements HostnameVerifier {
  public String checkHost = null;

  public HostMatchVerifier(String checkHost) {
    this.checkHost = checkHost;
  }

  @Override
  public boolean verify(String host, SSLSession session) {
    Logger.trace("DefaultHostVerifier", "host:" + host + ",checkHost:" + checkHost);

    // An empty or null host is always rejected, even if checkHost is also empty.
    if (TextUtils.isEmpty(host)) {
      return false;
    } else {
      return TextUtils.equals(checkHost, host)
          && HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
    }

  }
}
