/*
 * Starts MockWebServer instances that speak HTTPS with one self-signed certificate, made on the
 * first call and shared by every later server. That first call also writes the certificate into a
 * temporary PKCS12 trust store and points the javax.net.ssl system properties at it.
 */
package com.ellelin.mobile.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * An https server on this machine whose certificate the JVM trusts, for the app's secure HTTP
 * configuration. Start it before MainActivity, whose HTTP client reads the trust store.
 */
public final class LocalServer {
    /**
     * Null until the first start(); set once under the class lock.
     */
    private static HandshakeCertificates certificates;

    private LocalServer() {
    }

    public static synchronized MockWebServer start() throws Exception {
        if (certificates == null) {
            HeldCertificate certificate = new HeldCertificate.Builder()
                    .addSubjectAlternativeName("localhost")
                    .addSubjectAlternativeName("127.0.0.1")
                    .build();
            certificates = new HandshakeCertificates.Builder()
                    .heldCertificate(certificate)
                    .build();
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            // Loading from a null stream creates an empty store to add the certificate to.
            trustStore.load(null, null);
            trustStore.setCertificateEntry("local", certificate.certificate());
            File file = File.createTempFile("local-trust", ".p12");
            file.deleteOnExit();
            OutputStream out = new FileOutputStream(file);
            trustStore.store(out, "local".toCharArray());
            out.close();
            // JSSE reads these properties when it first builds its default trust manager, so they
            // only affect clients created afterwards.
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "local");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        MockWebServer server = new MockWebServer();
        // false: the server does not tunnel through a proxy.
        server.useHttps(certificates.sslSocketFactory(), false);
        server.start();
        return server;
    }

    /** The server's base URL, without a trailing slash. */
    public static String baseUrl(MockWebServer server) {
        return "https://" + server.getHostName() + ":" + server.getPort();
    }
}
