/*
 * Speaks a request/response protocol at "/encapsulation/" through an AgentHttpClient, tagging
 * every body with protocol version "0.5" and a "stump" built from the client name. sendRequests
 * makes one call that returns the requested values. createEncapsulation is a two-step exchange: a
 * first post lists the keys and must return 201 with a "uri_path", and a second post to that path
 * carries the values. Both turn the server's "result" object into a flat map with parseData and
 * report through a ResultCallback, using 0 for local failure, 1 for write errors and 2 for
 * malformed replies.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EncapsulationClient {
    private final String stump;
    public AgentHttpClient agentClient;

    public EncapsulationClient(AgentHttpClient agentApi, String clientName) {
        this.agentClient = agentApi;
        // For example, the client name "getNodeInfo" gives the stump "tarc_getNodeInfo".
        this.stump = "tarc_" + clientName;
    }

    /**
     * Copies every key of result.data into the map, then adds each key of result.errors with a
     * null value, so callers see failed keys as present but null; a key found in both ends up
     * null. A missing "data" object or any other JSON failure returns null rather than a partial
     * map.
     */
    final HashMap<String, Object> parseData(JSONObject result) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        try {
            JSONObject json = result.getJSONObject("data");
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = json.get(key);

                data.put(key, value);
            }

            if (result.has("errors")) {
                json = result.getJSONObject("errors");
                iter = json.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    data.put(key, null);
                }
            }
        } catch (JSONException e) {
            Log.e("TARC-EncapsulationClnt", "Error extracting data");
            data = null;
        }

        return data;
    }

    /**
     * Returns null only if a put throws; both callers then report code 0 without sending anything.
     */
    private JSONObject buildRequestBody(ArrayList<String> requests, boolean immediate) {
        JSONObject callRequest = new JSONObject();
        try {
            callRequest.put("requests", new JSONArray(requests));
            callRequest.put("protocol_version", "0.5");
            callRequest.put("stump", stump);
            // sendRequests passes true and createEncapsulation passes false; otherwise the two
            // request bodies are identical.
            callRequest.put("immediate", immediate);
        } catch (JSONException e) {
            Log.e("TARC-EncapsulationClnt", "Error", e);
            callRequest = null;
        }
        return callRequest;
    }
    
    public void sendRequests(ArrayList<String> requests, final ResultCallback cb) {

        // build our call request
        JSONObject callRequest = buildRequestBody(requests, true);
        if (callRequest == null) {
        	cb.onResult(0, null);
        	
        } 
        else {
            // send the request now
            agentClient.post("/encapsulation/", callRequest.toString(),
                    new ConfigChangeCallback() {
                        @Override
                        public void onResponse(int code, String body) {
                            HashMap<String, Object> mData = null;
                            // Codes other than 200 and 201 pass through unchanged with null data,
                            // e.g. a relay timeout still arrives as 3.
                            if (code == 200 || code == 201) {
                               
                            	// The code stays 2 unless both parsing and parseData succeed, and
                            	// success is always reported as 200, even when the server answered
                            	// 201.
                            	code = 2;
                            	
                                try {
                                    JSONObject json = new JSONObject(body);
                                    mData = parseData(json.getJSONObject("result"));

                                    if (mData == null) {
                                        code = 2;
                                        Log.e("TARC-EncapsulationClnt", "Invalid JSON received from server");
                                    }
                                    else {
                                    	code = 200;
                                    }
                                } 
                                catch (JSONException e) {
                                    Log.e("TARC-EncapsulationClnt", "Invalid JSON received from server");
                                    code = 2;
                                }
                            }

                            cb.onResult(code, mData);
                            
                        }//end onResponse
                        
                    });//end post-->new CallbackC...()
        }//end else 
        
    }
    
    /**
     * Only the keys of data go in the first post; the values follow in the second post, once the
     * server has named a URI for them.
     */
    public void createEncapsulation(final HashMap<String, Object> data, final ResultCallback cb) {

        // build our call request
        ArrayList<String> requests = new ArrayList<String>(data.keySet());

        JSONObject callRequest = buildRequestBody(requests, false);
        if (callRequest == null) {
        	
            cb.onResult(0, null);
        } 
        
        else {
            // send the request now
            agentClient.post("/encapsulation/", callRequest.toString(),
                    new ConfigChangeCallback() {
                @Override
                public void onResponse(int code, String body) {
                    // The creation step must answer exactly 201; even a 200 counts as failure
                    // here, and its code is passed on.
                    if (code != 201) {
                        Log.e("TARC-EncapsulationClnt", "Error creating encapsulation:" + body);
                        cb.onResult(code, null);
                    } else {
                        // created encapsulation
                        JSONObject json = new JSONObject();
                        String uriPath = null;
                        try {
                            JSONObject response = new JSONObject(body);
                            // The returned path is appended to "/encapsulation/" exactly as
                            // received.
                            uriPath = response.getString("uri_path");
                            // The second post wraps the caller's original map, values included,
                            // under "data".
                            json.put("data", new JSONObject(data));
                            json.put("protocol_version", "0.5");
                        } catch (JSONException e) {
                            Log.e("TARC-EncapsulationClnt", "Error creating encapsulation", e);
                            cb.onResult(0, null);
                            return;
                        }

                        // send this to the created URI
                        agentClient.post("/encapsulation/" + uriPath, json.toString(),
                                new ConfigChangeCallback() {
                                    @Override
                                    public void onResponse(int wCode, String wBody) {
                                        if (wCode != 200) {
                                            Log.e("TARC-EncapsulationClnt", "Error writing encapsulation:" + wBody);
                                            cb.onResult(wCode, null);
                                        } 
                                        else {
                                            try {
                                                JSONObject response = new JSONObject(wBody);
                                                // A non-empty "write_errors" object ends the
                                                // exchange with code 1 and no data; an empty one is
                                                // ignored.
                                                if (response.has("write_errors")) {
                                                    JSONObject errors = response.getJSONObject("write_errors");
                                                    if (errors.length() > 0) {
                                                        Log.e("TARC-EncapsulationClnt", "Write errors: " + errors.toString());
                                                        cb.onResult(1, null);
                                                        return;
                                                    }
                                                }

                                                HashMap<String, Object> mData = parseData(response.getJSONObject("result"));
                                                if (mData == null) {
                                                    Log.e("TARC-EncapsulationClnt", "Invalid JSON received from server");
                                                    cb.onResult(2, null);
                                                } 
                                                else {
                                                    // wCode is always 200 at this point.
                                                    cb.onResult(wCode, mData);
                                                }

                                            } 
                                            catch (JSONException e) {
                                                Log.e("TARC-EncapsulationClnt", "Invalid JSON received from server");
                                                cb.onResult(2, null);
                                            }
                                        }
                                    }
                                });
                    }
                }
            });

        }
    }
}
