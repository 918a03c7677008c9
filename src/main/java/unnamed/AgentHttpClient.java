/*
 * Wraps one HTTP call as a JSON job description and relays it through a shared BasicHttpClient,
 * which posts it to "/agent" on the connected host. Each call is packed as a one-element JSON
 * array holding an id, a 30 second timeout, the full target URL, the method and the body. The
 * relay's reply is unpacked into the inner call's own status and body before the caller's callback
 * runs. The static counter is shared by every instance and supplies each call's id.
 */
package unnamed;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentHttpClient {
    private final String baseUrl;
    private BasicHttpClient client;
    /**
     * Shared by every instance; each packed call takes the current value as its id string and then
     * increments it, so ids run "0", "1", "2" and so on for the life of the process.
     */
    public static int requestCounter = 0;

    public AgentHttpClient(BasicHttpClient client, String baseUrl) {
        this.client = client;
        if (baseUrl.endsWith("/")) {
            this.baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        } else {
            this.baseUrl = baseUrl;
        }
    }

    public void post(String path, String body, ConfigChangeCallback cb) {
        sendRequest(path, "POST", body, cb);
    }

    public void get(String path, ConfigChangeCallback cb) {
        // GET sends an empty string rather than null, so the packed call always carries a "body"
        // key.
        sendRequest(path, "GET", "", cb);
    }

    private void sendRequest(String path, final String method,
                             String body, final ConfigChangeCallback cb) {
        final JSONArray rawCall = new JSONArray();
        try {
            JSONObject jsonCall = new JSONObject();
            jsonCall.put("id", ((Integer)requestCounter++).toString());
            jsonCall.put("timeout", 30);
            jsonCall.put("url", baseUrl + path);
            // This checks whether the base URL contains "https" anywhere, not only as its scheme;
            // a match asks the relay for its default credentials.
            if (baseUrl.contains("https")) {
                jsonCall.put("ssl_credentials", "default");
            }
            jsonCall.put("method", method);
            jsonCall.put("body", body);
            rawCall.put(jsonCall);
        } catch (JSONException e) {
            Log.e("TARC-AgentHTTPClient", "Error", e);
            // A packing failure reports code 0 with the exception text and sends nothing.
            cb.onResponse(0, e.toString());
            return;
        }

        client.post("/agent", rawCall.toString(), new ConfigChangeCallback() {
                    @Override
                    public void onResponse (int httpCode, String body) {
                        int code = httpCode;
                        String responseBody = "";
                        // Any relay status other than 200 is passed on unchanged with an empty
                        // body; only a 200 reply is unpacked.
                        if (code == 200) {
                            try {
                                JSONArray response = new JSONArray(body);

                                assert (response.length() == 1);
                                // Each element overwrites code and responseBody, so if there are
                                // several elements the last one wins.
                                for (int i = 0; i < response.length(); i++) {
                                    JSONObject call = response.getJSONObject(i);
                                    code = call.getInt("http_status");
                                    // An inner status of 200 or 201 yields the inner body; any
                                    // other status yields the "error" string, or a fixed message
                                    // when that key is absent.
                                    if (code != 200 && code != 201) {
                                        if (call.has("error")) {
                                            responseBody = call.getString("error");
                                        } else {
                                            responseBody = "No error string";
                                        }
                                    } else {
                                        responseBody = call.getString("body");
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e("TARC-AgentHTTPClient", "Error parsing json");
                                // Code 2 marks an unreadable relay reply, the same value the
                                // encapsulation layer uses for bad JSON.
                                code = 2;
                                responseBody = "Invalid JSON received from server";
                            }
                        }

                        cb.onResponse(code, responseBody);
                    }
                }
        );
    }
}
