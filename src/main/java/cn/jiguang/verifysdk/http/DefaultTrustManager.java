/*
 * Hands certificate checks to the platform's default X509 trust manager, which the constructor
 * looks up once. If none is found, the field stays null. Every chain check then fails with
 * CertificateException, and no accepted issuers are reported.
 */
package cn.jiguang.verifysdk.http;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the platform's default trust store trusts.
 */
public class DefaultTrustManager implements X509TrustManager {

    private final X509TrustManager platform;

    public DefaultTrustManager() {
        X509TrustManager found = null;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // If the factory returns several X509 managers, the loop keeps the last one.
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    found = (X509TrustManager) tm;
                }
            }
        } catch (Exception e) {
            Logger.warn("DefaultTrustManager", "no platform trust manager: " + e);
        }
        // The field is assigned once, after the try, so the final field is set on both the success
        // path and the failure path.
        platform = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null == platform ? new X509Certificate[0] : platform.getAcceptedIssuers();
    }

    /**
     * Throwing here, instead of returning null, makes a missing platform manager reject every
     * chain rather than accept it.
     */
    private X509TrustManager check() throws CertificateException {
        if (null == platform) {
            throw new CertificateException("no platform trust manager");
        }
        return platform;
    }
}
