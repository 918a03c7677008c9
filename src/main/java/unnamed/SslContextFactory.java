/*
 * Builds TLS SSLContexts for mutual authentication. The client key and certificate come from a
 * PKCS#12 file, and the server is trusted through a CompositeTrustManager seeded with one CA
 * certificate given as PEM text. createSslContext loads the PKCS#12 store, then parses the PEM
 * into a one-entry key store, and then joins both into the context. One lazily created instance is
 * shared through getInstance.
 */
package unnamed;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SslContextFactory {

	private static SslContextFactory instance = null;

	private SslContextFactory() {
		// Exists only to defeat instantiation.
	}

	public static SslContextFactory getInstance() {
		if (instance == null) {
			instance = new SslContextFactory();
		}
		return instance;
	}

	public SSLContext createSslContext(File pkcs12, String pkcs12Password, String expectedCACertificate) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {

		KeyManager[] keyManagers = null;
		KeyStore pkcs12KeyStore = loadPkcs12KeyStore(pkcs12, pkcs12Password);
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
		// The PKCS#12 password is used both to open the store and to unlock its private keys, so
		// both must match.
		keyManagerFactory.init(pkcs12KeyStore, pkcs12Password.toCharArray());
		keyManagers = keyManagerFactory.getKeyManagers();

		TrustManager[] trustManagers = null;
		KeyStore caKeyStore = loadCertificateKeyStore(expectedCACertificate);
		// The trust side is a single CompositeTrustManager, so a server is accepted if either the
		// given CA or the system store validates it.
		trustManagers = new TrustManager[] { new CompositeTrustManager(caKeyStore) };

		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Passing null as the random source makes the context use the platform's default
		// SecureRandom.
		sslContext.init(keyManagers, trustManagers, null);
		return sslContext;
	}

	private KeyStore loadPkcs12KeyStore(File pkcs12File, String password) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		FileInputStream stream = null;
		KeyStore pkcs12;
		try {
			pkcs12 = KeyStore.getInstance("PKCS12");
			stream = new FileInputStream(pkcs12File);
			// The password is turned into a char array for load, so a null password throws here
			// before the file is read.
			pkcs12.load(stream, password.toCharArray());
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					Log.e("SSLContextFactory", "Error", e);
				}
			}
		}
		return pkcs12;
	}

	private KeyStore loadCertificateKeyStore(String certificate) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		// The PEM text is stripped of its marker lines and Base64-decoded into the DER bytes of
		// the certificate.
		byte[] caCert = readPemBase64(new ByteArrayInputStream(certificate.getBytes()));

		ByteArrayInputStream inputStream = new ByteArrayInputStream(caCert);
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(inputStream);
		// The subject distinguished name is used as the alias; it only needs to be unique within
		// this one-entry store.
		String alias = cert.getSubjectX500Principal().getName();

		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with a null stream creates an empty store, which must happen before
		// setCertificateEntry can be called.
		keyStore.load(null);
		keyStore.setCertificateEntry(alias, cert);

		inputStream.close();
		return keyStore;
	}

	/**
	 * Reads the PEM Base-64 content from the input stream, skipping all
	 * markers.
	 */
	byte[] readPemBase64(InputStream inputStream) throws IOException {
		BufferedReader reader = null;
		try {
			StringBuilder builder = new StringBuilder();
			String line;
			reader = new BufferedReader(new InputStreamReader(inputStream));
			line = reader.readLine();
			while (line != null) {
				// Lines beginning with "--" (the BEGIN and END markers) are dropped, and the
				// remaining lines are joined with no separators. Input holding more than one PEM
				// block would be joined into one Base64 run.
				if (!line.startsWith("--")) {
					builder.append(line);
				}

				line = reader.readLine();
			}
			// Base64.DEFAULT accepts standard alphabet input with or without padding and ignores
			// any line breaks left in the text.
			return Base64.decode(builder.toString(), Base64.DEFAULT);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}
}
