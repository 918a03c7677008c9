/*
 * Performs one HTTP request on an AsyncTask background thread, using the owning client's base URL
 * and SSL context, then passes the status code and body text to a callback on the main thread.
 * doInBackground stores the body in a field and returns the code, and onPostExecute hands both on.
 * Besides real HTTP statuses, 3 means a socket timeout and 0 means any other failure, with the
 * exception message as the body.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

// Runs an HTTP request away from the main UI thread and hands the
// response code and body to the callback.
class HttpRequestTask extends AsyncTask<Void, Integer, Integer> {
    final BasicHttpClient client;
    private final String path;
    private final String method;
    private final String body;
    private String responseBody;
    private ConfigChangeCallback callback;

    public HttpRequestTask(BasicHttpClient client, String path, String method,
                           String body, ConfigChangeCallback cb) {
        this.client = client;
        this.path = path;
        this.method = method;
        this.body = body;
        this.callback = cb;
    }

    protected Integer doInBackground(Void... aVoid) {
        Integer ret;

        try {
            publishProgress(0);

            // Only spaces are escaped, as "%20"; every other character is used as given.
            String url = (client.baseUrl + path).replaceAll(" ", "%20");
            URL obj = new URL(url);
            // For an https base URL the client's SSL context must be non-null; BasicHttpClient
            // uses https only when a context was given.
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            // If this is https, then set the gateway SSLContext socket factory
            if (con instanceof HttpsURLConnection) {
                ((HttpsURLConnection) con).setSSLSocketFactory(client.sslContext.getSocketFactory());
            }
            con.setRequestMethod(method);
            // A null body opens no output stream; an empty string still writes an empty body.
            if (body != null) {
                con.setDoOutput(true);
            } else {
                con.setDoOutput(false);
            }
            con.setUseCaches(false);
            // The connect and read timeouts are 10 seconds each; exceeding either lands in the
            // SocketTimeoutException branch with code 3.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            con.setRequestProperty("Connection", "close");
            con.connect();

            if (body != null) {
                OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                wr.write(body);
                wr.flush();
                wr.close();
            }

            final int responseCode = con.getResponseCode();
            ret = responseCode;

            StringBuilder response = new StringBuilder();
            // An error status comes with its body on the error stream, which may be absent
            InputStream stream = responseCode < 400 ? con.getInputStream() : con.getErrorStream();
            if (stream != null) {
                BufferedReader in = new BufferedReader(new InputStreamReader(stream, "utf-8"));
                String inputLine;

                while ((inputLine = in.readLine()) != null) {
                    // Every line gets a trailing newline, so a non-empty body always ends with
                    // "\n".
                    response.append(inputLine).append("\n");
                }
                in.close();
            }
            this.responseBody = response.toString();

            con.disconnect();

            publishProgress(100);
        } catch (SocketTimeoutException e) {
            // timeout
            ret = 3;
            Log.e("TARC-BasicHTTPClient", "Timeout Error", e);
            // getMessage may return null, in which case the callback receives a null body.
            responseBody = e.getMessage();
        } catch (Exception e) {
            Log.e("TARC-BasicHTTPClient", "Error", e);
            // connection failure
            ret = 0;
            responseBody = e.getMessage();
        }

        return ret;
    }

    // onPostExecute hands the results of the AsyncTask to the callback.
    protected void onPostExecute(Integer code) {
        // Runs on the main thread after doInBackground, so the callback can touch UI state.
        deliverResult(code);
    }

    protected void deliverResult(Integer code) {
        if (callback != null) {
            callback.onResponse(code, responseBody);
        }
    }
}
