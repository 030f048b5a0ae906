/*
 * Stand-in for the site's HTTPS server, on https://localhost:8443 (the launchUrl and twaUpdateIndex
 * resources): it serves the files of one folder, such as the build's update-site folder (the
 * index and version 2 of this app's APK), and answers 404 for any other path. Its certificate,
 * made by the build for localhost, is trusted by confiar(), which only the start command and the
 * tests call.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ServidorActualizaciones {
    public static final File CLAVES = new File("target/servidor.p12");
    public static final char[] CLAVE = "servidor".toCharArray();

    public final HttpsServer server;

    public ServidorActualizaciones(File carpeta) throws Exception {
        KeyStore claves = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(CLAVES)) {
            claves.load(in, CLAVE);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(claves, CLAVE);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            File file = new File(carpeta, exchange.getRequestURI().getPath());
            boolean found = file.isFile()
                    && file.getCanonicalPath().startsWith(carpeta.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void detener() {
        server.stop(0);
    }

    /** Has HTTPS connections in this JVM trust the server's certificate. */
    public static void confiar() throws Exception {
        KeyStore claves = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(CLAVES)) {
            claves.load(in, CLAVE);
        }
        Certificate certificado = claves.getCertificate("servidor");
        KeyStore confianza = KeyStore.getInstance(KeyStore.getDefaultType());
        confianza.load(null, null);
        confianza.setCertificateEntry("servidor", certificado);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(confianza);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }
}
