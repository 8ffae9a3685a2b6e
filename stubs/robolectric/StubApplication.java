/*
 * The application that Robolectric starts for the app (robolectric.properties names it): it puts
 * the device's stand-ins in place, as a phone would have them. It installs the AndroidKeyStore
 * stand-in, and makes the JVM trust the stand-in server's self-signed certificate, as one would
 * install a CA on a phone, when that server has made one (target/study-server/localhost.crt, or
 * the folder in -Dstudy.server.dir). A new application is a new device: the WebView pages that an
 * earlier one left open in the engine stand-in are closed.
 */
package robolectric;

import android.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StubApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        ChromiumWebView.closePages();
        AndroidKeyStoreStub.install();
        trustStudyServer();
    }

    static void trustStudyServer() {
        File certificate = new File(System.getProperty("study.server.dir", "target/study-server"), "localhost.crt");
        if (!certificate.isFile()) return;
        try (InputStream input = new FileInputStream(certificate)) {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("study-server", CertificateFactory.getInstance("X.509").generateCertificate(input));
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, factory.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception error) {
            throw new IllegalStateException("The stand-in server's certificate is unreadable", error);
        }
    }
}
