/*
 * Builds a trust manager for TLS connections. It checks a server's certificate chain first against
 * a given key store of expected CA certificates, and then against the platform's default trust
 * store. The constructor creates both delegate trust managers up front, from two separate
 * TrustManagerFactory instances. checkServerTrusted throws only when both delegates reject the
 * chain. SslContextFactory passes in a key store that holds one CA certificate parsed from PEM
 * text.
 */
package unnamed;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CompositeTrustManager implements X509TrustManager {

    private final X509TrustManager defaultTrustManager;
    private final X509TrustManager expectedTrustManager;
    private final KeyStore keyStore;

    public CompositeTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
        this.keyStore = keyStore;

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
        // Initializing with a null key store makes the factory use the platform's default trust
        // anchors, so this delegate accepts chains signed by system-trusted CAs.
        trustManagerFactory.init((KeyStore) null);

        this.defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

        TrustManagerFactory expectedTrustManagerFactory = TrustManagerFactory.getInstance("X509");
        expectedTrustManagerFactory.init(keyStore);
        // This delegate trusts only the certificates in keyStore. In both factories the first
        // trust manager is taken and cast, so a non-X509 first manager would fail here with
        // ClassCastException.
        this.expectedTrustManager = (X509TrustManager) expectedTrustManagerFactory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) {
        // We simply trust all clients
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        // A null or empty chain or auth type fails with an unchecked IllegalArgumentException
        // before either delegate runs, not with a CertificateException.
        if (x509Certificates == null || x509Certificates.length == 0 || authType == null || authType.isEmpty()) {
            throw new IllegalArgumentException("Certificate chain and authentication type must not be empty");
        }
        // Accept chains anchored at the expected CA certificate, else fall back to the system trust store
        try {
            expectedTrustManager.checkServerTrusted(x509Certificates, authType);
        } catch (CertificateException e) {
            // If the system store also rejects the chain, its CertificateException reaches the
            // caller, so a chain fails only when neither store accepts it.
            defaultTrustManager.checkServerTrusted(x509Certificates, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
