/*
 * Builds an SSL socket factory whose trust decisions come from a given key store.
 * createTrustManager turns the store into a single X509 trust manager, and createSslSocketFactory
 * initializes an SSL context with it alone.
 */
package com.ct.auth.transport;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslSupport {

    public static SSLSocketFactory createSslSocketFactory(KeyStore keyStore)
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {

        SSLContext sslContext = SSLContext.getInstance("SSL");
        X509TrustManager trustManager = createTrustManager(keyStore);
        // Null key managers mean no client certificate is offered, and a null SecureRandom lets
        // the platform choose one.
        sslContext.init(null, new TrustManager[] { trustManager }, null);
        return sslContext.getSocketFactory();
    }

    public static X509TrustManager createTrustManager(KeyStore keyStore)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // Set up key manager factory to use our key store
        char[] password = "password".toCharArray(); // 设置密码保护
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The password is what the factory uses to recover private keys, and a wrong one raises
        // UnrecoverableKeyException.
        keyManagerFactory.init(keyStore, password);

        // Set up a trust manager factory to use our key store
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // The factory must return exactly one trust manager, and it must be an X509TrustManager.
        // Otherwise an IllegalStateException lists what came back.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }
        return (X509TrustManager)trustManagers[0];
    }
}
