/*
 * Builds an in-memory KeyStore from one PEM certificate embedded as text. openCertificateStream
 * supplies the bytes, loadTrustStore parses them with an X.509 CertificateFactory, and
 * createEmptyKeyStore gives the empty store that each parsed certificate is then added to. Checked
 * failures are printed and turned into a null result rather than thrown. Every call repeats the
 * whole parse, because nothing is cached.
 */
package com.ct.auth.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Iterator;

public class CertTrustStore {

    /** 获取证书存储仓库 */
    public static KeyStore getTrustStore() {
        // Each call builds and returns a new key store.
        return loadTrustStore();
    }

    /**
     * Returns null if a certificate or key store step throws. An empty certificate set throws
     * IllegalArgumentException, which none of these catch clauses handle, so it reaches the
     * caller.
     */
    public static KeyStore loadTrustStore() {
        InputStream in = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            in = openCertificateStream();
            // generateCertificates reads every PEM block in the stream, which here is a single
            // block.
            Collection<? extends Certificate> certificates = cf.generateCertificates(in);
            if (certificates.isEmpty()) {
                throw new IllegalArgumentException("expected non-empty set of trusted certificates");
            }
            // Put the certificates in a key store.
            char[] password = "password".toCharArray(); // Any password will work.
            // The store is only filled in memory here, so the password is used only for the load
            // call inside createEmptyKeyStore.
            KeyStore keyStore = createEmptyKeyStore(password);
            int index = 0;
            for (Iterator<? extends Certificate> it = certificates.iterator(); it.hasNext();) {
                Certificate certificate = it.next();
                // Aliases are the running index as text, "0", "1" and so on, so no two entries
                // collide. With the one embedded certificate, the only alias is "0".
                String certificateAlias = Integer.toString(index++);
                keyStore.setCertificateEntry(certificateAlias, certificate);
            }
            return keyStore;
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            // Catches any remaining checked security failure not matched by the clauses above.
            e.printStackTrace();
        } finally {
            // The stream is closed on both success and failure, and a failure to close is only
            // printed.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after one of the caught exceptions.
        return null;
    }

    /**
     * Uses the platform's default store type. A KeyStore must be loaded before entries can be set,
     * and loading from a null stream creates an empty one.
     */
    public static KeyStore createEmptyKeyStore(char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = null; // By convention, 'null' creates an empty key store.
        try {
            keyStore.load(in, password);
        } catch (IOException e) {
            // Will never happen.
            throw new AssertionError(e);
        }
        return keyStore;
    }

    /**
     * Returns a new stream over the certificate text, which the caller must close. getBytes uses
     * the default charset on text that is plain ASCII.
     */
    public static InputStream openCertificateStream() {
        StringBuffer sb = new StringBuffer();
        sb.append("-----BEGIN CERTIFICATE-----\n");
        sb.append("MIIE0zCCA7ugAwIBAgIQGNrRniZ96LtKIVjNzGs7SjANBgkqhkiG9w0BAQUFADCB\n");
        sb.append("yjELMAkGA1UEBhMCVVMxFzAVBgNVBAoTDlZlcmlTaWduLCBJbmMuMR8wHQYDVQQL\n");
        sb.append("ExZWZXJpU2lnbiBUcnVzdCBOZXR3b3JrMTowOAYDVQQLEzEoYykgMjAwNiBWZXJp\n");
        sb.append("U2lnbiwgSW5jLiAtIEZvciBhdXRob3JpemVkIHVzZSBvbmx5MUUwQwYDVQQDEzxW\n");
        sb.append("ZXJpU2lnbiBDbGFzcyAzIFB1YmxpYyBQcmltYXJ5IENlcnRpZmljYXRpb24gQXV0\n");
        sb.append("aG9yaXR5IC0gRzUwHhcNMDYxMTA4MDAwMDAwWhcNMzYwNzE2MjM1OTU5WjCByjEL\n");
        sb.append("MAkGA1UEBhMCVVMxFzAVBgNVBAoTDlZlcmlTaWduLCBJbmMuMR8wHQYDVQQLExZW\n");
        sb.append("ZXJpU2lnbiBUcnVzdCBOZXR3b3JrMTowOAYDVQQLEzEoYykgMjAwNiBWZXJpU2ln\n");
        sb.append("biwgSW5jLiAtIEZvciBhdXRob3JpemVkIHVzZSBvbmx5MUUwQwYDVQQDEzxWZXJp\n");
        sb.append("U2lnbiBDbGFzcyAzIFB1YmxpYyBQcmltYXJ5IENlcnRpZmljYXRpb24gQXV0aG9y\n");
        sb.append("aXR5IC0gRzUwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCvJAgIKXo1\n");
        sb.append("nmAMqudLO07cfLw8RRy7K+D+KQL5VwijZIUVJ/XxrcgxiV0i6CqqpkKzj/i5Vbex\n");
        sb.append("t0uz/o9+B1fs70PbZmIVYc9gDaTY3vjgw2IIPVQT60nKWVSFJuUrjxuf6/WhkcIz\n");
        sb.append("SdhDY2pSS9KP6HBRTdGJaXvHcPaz3BJ023tdS1bTlr8Vd6Gw9KIl8q8ckmcY5fQG\n");
        sb.append("BO+QueQA5N06tRn/Arr0PO7gi+s3i+z016zy9vA9r911kTMZHRxAy3QkGSGT2RT+\n");
        sb.append("rCpSx4/VBEnkjWNHiDxpg8v+R70rfk/Fla4OndTRQ8Bnc+MUCH7lP59zuDMKz10/\n");
        sb.append("NIeWiu5T6CUVAgMBAAGjgbIwga8wDwYDVR0TAQH/BAUwAwEB/zAOBgNVHQ8BAf8E\n");
        sb.append("BAMCAQYwbQYIKwYBBQUHAQwEYTBfoV2gWzBZMFcwVRYJaW1hZ2UvZ2lmMCEwHzAH\n");
        sb.append("BgUrDgMCGgQUj+XTGoasjY5rw8+AatRIGCx7GS4wJRYjaHR0cDovL2xvZ28udmVy\n");
        sb.append("aXNpZ24uY29tL3ZzbG9nby5naWYwHQYDVR0OBBYEFH/TZafC3ey78DAJ80M5+gKv\n");
        sb.append("MzEzMA0GCSqGSIb3DQEBBQUAA4IBAQCTJEowX2LP2BqYLz3q3JktvXf2pXkiOOzE\n");
        sb.append("p6B4Eq1iDkVwZMXnl2YtmAl+X6/WzChl8gGqCBpH3vn5fJJaCGkgDdk+bW48DW7Y\n");
        sb.append("5gaRQBi5+MHt39tBquCWIMnNZBU4gcmU7qKEKQsTb47bDN0lAtukixlE0kF6BWlK\n");
        sb.append("WE9gyn6CagsCqiUXObXbf+eEZSqVir2G3l6BFoMtEMze/aiCKm0oHw0LxOXnGiYZ\n");
        sb.append("4fQRbxC1lfznQgUy286dUV4otp6F01vvpX1FQHKOtw5rDgb7MzVIcbidJ4vEZV8N\n");
        sb.append("hnacRHr2lVz2XTIIM6RUthg/aFzyQkqFOFSDX9HoLPKsEdao7WNq\n");
        // CertificateFactory needs both the BEGIN and END markers to find the encoded block.
        sb.append("-----END CERTIFICATE-----\n");
        return new ByteArrayInputStream(sb.toString().getBytes());
    }
}
