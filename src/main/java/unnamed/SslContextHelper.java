package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;

import javax.net.ssl.SSLContext;

public class SslContextHelper {
	public static SSLContext create(Context context, DeviceEntry device) {
		SSLContext sslContext = null;

		try {
			String caCertificate = device.getSecret();
			File pkcs12Keystore = new File(device.getAddress());

			if (!device.getToken().isEmpty()) {
				sslContext = SslContextFactory.getInstance().createSslContext(pkcs12Keystore, device.getToken().trim(), caCertificate);
			} else {
				sslContext = SslContextFactory.getInstance().createSslContext(pkcs12Keystore, "", caCertificate);
			}

		} catch (Exception e) {
			Log.e("SSLHelper", "Error", e);
		}
		return sslContext;
	}
}
