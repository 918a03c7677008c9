/*
 * Builds an SSLContext from a DeviceEntry's CA certificate, keystore path and password. It returns
 * null if anything fails, after logging the error.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;

import javax.net.ssl.SSLContext;

public class SslContextHelper {
	public static SSLContext create(Context context, DeviceEntry certificate) {
		SSLContext sslContext = null;

		try {
			String caCertificate = certificate.getCaCertificate();
			File pkcs12Keystore = new File(certificate.getKeystorePath());

			// A non-empty password is trimmed before use, and an empty password is passed as the
			// empty string. Any exception, including a missing file or a wrong password, ends with
			// a null result.
			if (!certificate.getPassword().isEmpty()) {
				sslContext = SslContextFactory.getInstance().createSslContext(pkcs12Keystore, certificate.getPassword().trim(), caCertificate);
			} else {
				sslContext = SslContextFactory.getInstance().createSslContext(pkcs12Keystore, "", caCertificate);
			}

		} catch (Exception e) {
			Log.e("SSLHelper", "Error", e);
		}
		return sslContext;
	}
}
