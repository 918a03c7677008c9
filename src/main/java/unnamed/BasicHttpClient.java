/*
 * Holds the scheme-plus-host prefix and the optional SSL context used by every request, and runs
 * each GET or POST as a background HttpRequestTask that reports to the callback. Passing a null
 * context switches the prefix from https to plain http.
 */
package unnamed;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class BasicHttpClient {
    String baseUrl;
    SSLContext sslContext;

    public BasicHttpClient(String host, SSLContext sslContext) {
        this.baseUrl = "https://" + host;
        this.sslContext = sslContext;
        // This is a JVM-wide system property, so it affects every HttpURLConnection in the
        // process, not only this client's connections.
        System.setProperty("http.maxConnections", "3");

        if (sslContext != null) {
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession sslSession) {
                    return true;
                }
            });
        } else {
            this.baseUrl = "http://" + host;
        }
    }

    public void post(String path, String body, ConfigChangeCallback cb) {
        new HttpRequestTask(this,path, "POST", body, cb).execute();
    }

    public void get(String path, ConfigChangeCallback cb) {
        // A null body makes the task open the connection without an output stream.
        new HttpRequestTask(this,path, "GET", null, cb).execute();
    }
}
