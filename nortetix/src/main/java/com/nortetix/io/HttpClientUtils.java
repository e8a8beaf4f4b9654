/*
 * Replaces the certificate check, the host name check, or both, on a single HTTPS connection; each
 * flag works independently of the other.
 */
package com.nortetix.io;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpClientUtils {
    /**
     * Lets this one connection accept any certificate and any host name, for checking that
     * something answers, never for sending data.
     */
    public static void trustInvalidCertificates(HttpsURLConnection connection, boolean anyCertificate, boolean anyHostname) throws IOException {
        if (anyCertificate) {
            // This trust manager accepts every client and server chain without checking it and
            // names no accepted issuers.
            TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers and a null random source leave those at their defaults; only
                // trust is replaced.
                context.init(null, new TrustManager[]{trustAll}, null);
                // Set on this connection instance only, so other connections keep the default
                // factory.
                connection.setSSLSocketFactory(context.getSocketFactory());
            } catch (GeneralSecurityException e) {
                // Setup failures surface as IOException, so callers handle them like connection
                // errors.
                throw new IOException("Could not set up TLS", e);
            }
        }
        if (anyHostname) {
            // The verifier returns true for every host name.
            connection.setHostnameVerifier((hostname, session) -> true);
        }
    }
}
