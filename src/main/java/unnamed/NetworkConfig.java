/*
 * Holds the network section of a media configuration: multicast address, port, time to live and a
 * QoS string. MediaConfig owns it, fills it from the object under "network" via fromJson and
 * writes toJson's result back under the same key; keys are snake_case except "QoS", whose exact
 * case must match on both sides.
 */
package unnamed;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkConfig {

    public NetworkConfig(MediaConfig owner) {
        super();
        this.owner = owner;

    }

    /**
     * Strings are duplicated only when present, so null stays null; the two ints are copied by
     * value.
     */
    public NetworkConfig(MediaConfig owner, NetworkConfig o) {
        super();
        this.owner = owner;

        if (o.getMulticastAddress() != null)
            this.multicastAddress = new String(o.getMulticastAddress());

        this.multicastPort = o.getMulticastPort();
        this.multicastTimeToLive = o.multicastTimeToLive;

        if (o.getQos() != null)
            this.qos = new String(o.getQos());

    }

    /**
     * Each key is read separately; a missing or wrongly typed key is logged and its field keeps
     * its current value, which is 0 or null on a new instance.
     */
    public void fromJson(JSONObject json) {
        if (json != null) {
            try {
                setMulticastAddress(json.getString("multicast_address"));
            } catch (JSONException e) {
                Log.e("MediaConfig", "Error", e);
            }

            try {
                setMulticastPort(json.getInt("multicast_port"));
            } catch (JSONException e) {
                Log.e("MediaConfig", "Error", e);
            }

            try {
                setMulticastTimeToLive(json.getInt("multicast_time_to_live"));
            } catch (JSONException e) {
                Log.e("MediaConfig", "Error", e);
            }

            try {
                setQos(json.getString("QoS"));
            } catch (JSONException e) {
                Log.e("MediaConfig", "Error", e);
            }
        }
    }

    public String getMulticastAddress() {
        return multicastAddress;
    }

    public void setMulticastAddress(String multicastAddress) {
        this.multicastAddress = multicastAddress;
    }

    public int getMulticastPort() {
        return multicastPort;
    }

    public void setMulticastPort(int multicastPort) {
        this.multicastPort = multicastPort;
    }

    public int getMulticastTimeToLive() {
        return multicastTimeToLive;
    }

    public void setMulticastTimeToLive(int multicastTimeToLive) {
        this.multicastTimeToLive = multicastTimeToLive;
    }

    public String getQos() {
        return qos;
    }

    public void setQos(String qos) {
        this.qos = qos;
    }

    /**
     * The three numeric keys are always written; a null address or QoS is dropped, since
     * JSONObject.put removes a key given a null value.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("multicast_address", getMulticastAddress());
        } catch (JSONException e) {
            Log.e("MediaConfig", "Error", e);
        }

        try {
            json.put("multicast_port", getMulticastPort());
        } catch (JSONException e) {
            Log.e("MediaConfig", "Error", e);
        }

        try {
            json.put("multicast_time_to_live", getMulticastTimeToLive());
        } catch (JSONException e) {
            Log.e("MediaConfig", "Error", e);
        }

        try {
            json.put("QoS", getQos());
        } catch (JSONException e) {
            Log.e("MediaConfig", "Error", e);
        }

        return json;
    }

    /**
     * The MediaConfig this section belongs to, fixed at construction.
     */
    final MediaConfig owner;

    private String multicastAddress;
    private int multicastPort;
    private int multicastTimeToLive;
    private String qos;

}
