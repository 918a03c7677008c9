/*
 * Performs blocking GET requests for module discovery and holds the discovered host and address.
 * fetch opens the connection, reads the body only on a 200 reply, and returns a DiscoveryResult
 * with the code and the body stripped of newlines. discover hands that work to a
 * ModuleDiscoveryTask along with the callback. The static host is shared across instances and is
 * read elsewhere to build the module URL.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class ModuleDiscovery {

	public static String host;

	private SSLContext sslContext = null;
	public String address;

	public ModuleDiscovery() {
		sslContext = null;
		// This JVM-wide property affects every HttpURLConnection in the process.
		System.setProperty("http.maxConnections", "3");
		// Create all-trusting host name verifier
		HostnameVerifier allHostsValid = new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};
		// Install the all-trusting host verifier
		HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
	}

	/**
	 * Blocks the calling thread and throws IOException on connection failure. For https,
	 * setSslContext must be called first, because the context starts out null. The timeout limits
	 * only the connect step.
	 */
	final DiscoveryResult fetch(URL obj, int timeout) throws IOException {
		DiscoveryResult result = new DiscoveryResult(this);

		StringBuilder response = new StringBuilder();

		HttpURLConnection con = (HttpURLConnection) obj.openConnection();

		// If this is https, then set the gateway SSLContext socket factory
		if (con instanceof HttpsURLConnection) {
			((HttpsURLConnection) con).setSSLSocketFactory(sslContext.getSocketFactory());
		}

		con.setRequestMethod("GET");
		con.setConnectTimeout(timeout);
		con.setRequestProperty("Connection", "close");

		int responseCode = con.getResponseCode();
		if (responseCode == 200) {
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine).append("\n");
			}
			in.close();
		}

		Log.d("TARC-TWModuleDiscovery", String.valueOf(responseCode));
		con.disconnect();

		// Store the response without line breaks
		result.body = response.toString().replaceAll("\n", "");
		result.responseCode = responseCode;

		return result;
	}

	public SSLContext getSslContext() {
		return sslContext;
	}

	public void setSslContext(SSLContext sslContext) {
		this.sslContext = sslContext;
	}

	public void discover(DiscoveryCallback cb) {
		ModuleDiscoveryTask discoveryTask = new ModuleDiscoveryTask(this);
		discoveryTask.setCallback(cb);
		discoveryTask.execute();
	}

	public boolean hasAddress() {
		// Reports only whether an address has been set, not whether it is reachable.
		return this.address != null;
	}
}
