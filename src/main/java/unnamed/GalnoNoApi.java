/*
 * Exposes node operations such as configuration, pan/tilt/zoom, media, sensors, wifi and info
 * queries on top of one shared BasicHttpClient, which connect must create first because every
 * other method uses it. Most calls build a fresh AgentHttpClient aimed at a URL taken from the
 * node, so requests travel through the connected host's relay to that node. Configuration updates
 * are a diff between the node's current status and a wanted status, sent through the encapsulation
 * flow; on success they are written back into the node and registered again with the application.
 */
package unnamed;

import android.util.Log;

import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.model.Node;
import com.galnono.tarc.model.NodeStatus;
import com.galnono.tarc.model.PanTiltZoomController;
import com.galnono.tarc.model.PanTiltZoomValues;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class GalnoNoApi {
    public BasicHttpClient client;

    /**
     * The index is sent as plain decimal text, e.g. 3 becomes the body "3".
     */
    public void setActiveLoadIndex(final Node node, int index, ConfigChangeCallback cb) {
        AgentHttpClient agentClient = new AgentHttpClient(client, node.getConfigUrl());

        agentClient.post("/raw/tww/configuration/active_load/index",
                Integer.toString(index), cb);
    }
    //end setActiveLoadIndex()

    public void updateConfiguration(final Node node, Node updates, final ConfigChangeCallback cb) {
        // Build the JSON call tree
        // Start from whatever we have and only make changes there.
        final HashMap<String, Object> data = new HashMap<String, Object>();

        // Each field below is compared old against new, and only changed fields enter data under
        // their path key. If nothing changed, data is empty and the exchange still runs with an
        // empty request list.
        final NodeStatus oldStatus = node.getStatus();
        final NodeStatus newStatus = updates.getStatus();

        // Alias
        String oldAlias = oldStatus.getAlias();
        String newAlias = newStatus.getAlias();
        // Null-safe inequality: null to null is no change, while null to a value or a value to
        // null is a change.
        boolean update = (oldAlias != null) ? !oldAlias.equals(newAlias) : newAlias != null;
        if (update) {
            data.put("networking/alias", newAlias);
        }

        // mode
        String oldMode = DeviceUtils.normalizeModel(node.getName(), oldStatus.getOperationalMode());
        String newMode = newStatus.getOperationalMode();
        update = (oldMode != null) ? !oldMode.equalsIgnoreCase(newMode) : newMode != null;
        if (update) {
            data.put("device/operational_mode", newMode);
        }

        // symbol
        String oldSymbol = oldStatus.getCoTSymbol();
        String newSymbol = newStatus.getCoTSymbol();
        update = (oldSymbol != null) ? !oldSymbol.equals(newSymbol) : newSymbol != null;
        if (update) {
            data.put("networking/symbology", newSymbol);
        }

        // priority
        int oldPriority = oldStatus.getCommandPriority();
        int newPriority = newStatus.getCommandPriority();
        // Primitive fields need no null handling; any difference in value adds the new one.
        if (oldPriority != newPriority) {
            data.put("tww/configuration/command_priority", newPriority);
        }

        // GPS antenna power
        boolean oldAntennaPower = oldStatus.isGpsAntennaPowered();
        boolean newAntennaPower = newStatus.isGpsAntennaPowered();
        if (oldAntennaPower != newAntennaPower) {
            data.put("device/gps/antenna/power", newAntennaPower);
        }

        // GPS power
        boolean oldPowered = oldStatus.isGpsPowered();
        boolean newPowered = newStatus.isGpsPowered();
        if (oldPowered != newPowered) {
            data.put("device/gps/power", newPowered);
        }

        // audio volume
        int oldVolume = oldStatus.getAudioVolume();
        int newVolume = newStatus.getAudioVolume();
        if (oldVolume != newVolume) {
            data.put("device/audio/volume", newVolume);
        }

        // voice channel
        String oldChan = oldStatus.getVoiceChannel();
        String newChan = newStatus.getVoiceChannel();
        // Here the old voice channel must be non-null, because equals is called on it directly; a
        // null new value counts as a change.
        update = !oldChan.equals(newChan);
        if (update) {
            data.put("tww/voice_channel", newChan);
        }

        // headset
        String oldHeadset = oldStatus.getHeadset();
        String newHeadset = newStatus.getHeadset();
        update = (oldHeadset != null) ? !oldHeadset.equals(newHeadset) : newHeadset != null;
        if (update) {
            data.put("device/headset", newHeadset);
        }

        // network audibles
        Boolean oldAudibles = oldStatus.isNetworkAudiblesOn();
        Boolean newAudibles = newStatus.isNetworkAudiblesOn();
        // These are Boolean objects, so null is a third possible state, handled the same way as
        // the strings.
        update = (oldAudibles != null) ? !oldAudibles.equals(newAudibles): newAudibles != null;
        if (update) {
            data.put("device/network_audibles", newAudibles);
        }

        // minimum GPS source
        String oldSource = oldStatus.getMinGpsSource();
        String newSource = newStatus.getMinGpsSource();
        update = (oldSource != null) ? !oldSource.equals(newSource): newSource != null;
        if (update) {
            data.put("pli/min_gps_source", newSource);
        }

        // Let's build our call to the node
        AgentHttpClient agentClient = new AgentHttpClient(client, node.getConfigUrl());
        // The name "postConfigUpdate" becomes part of the stump sent to the node.
        new EncapsulationClient(agentClient, "postConfigUpdate").createEncapsulation(data,
                new ResultCallback() {
                    @Override
                    public void onResult(int code, Map<String, Object> mData) {
                        // The node is updated only when data comes back; the outer callback always
                        // gets the code but never the data.
                        if (mData != null) {
                            // update our node with the new data
                            node.applyUpdates(mData);
                            GalnoNoApplication.activateNode(node.getUnitId(), node);
                        }
                        if (cb != null) cb.onResponse(code, null);
                    }
                });
    }//end updateConfiguration()

    public void panTilt(Node node, String body, ConfigChangeCallback cb) {

        // PTZ commands go to the node's separate PTZ URL; when it is null nothing is sent and the
        // callback is never called.
        String ptzUrl = node.getPtzUrl();
        if (ptzUrl != null) {
            AgentHttpClient agentClient = new AgentHttpClient(client, ptzUrl);
            agentClient.post("/pan_tilt_zoom/pan_tilt", body, cb);
        }
        else {
            Log.e("TARC-GalnoNoApi", "Invalid URL for PTZ pan/tilt configuration");
        }
    }// end panTilt()

    public void zoom(Node node, String body, ConfigChangeCallback cb) {

        String ptzUrl = node.getPtzUrl();
        if (ptzUrl != null) {
            AgentHttpClient agentClient = new AgentHttpClient(client, ptzUrl);
            agentClient.post("/pan_tilt_zoom/zoom", body, cb);
        }
        else {
            Log.e("TARC-GalnoNoApi", "Invalid URL for PTZ zoom configuration");
        }
    }// end zoom()

    public void getPanTilt(Node node, ConfigChangeCallback cb) {
        String configUrl = node.getConfigUrl();
        AgentHttpClient agentClient = new AgentHttpClient(client, configUrl);
        // Reading pan/tilt uses the config URL and a raw path, unlike the pan/tilt and zoom
        // setters.
        agentClient.get("/raw/pan_tilt_zoom/pan_tilt", cb);
    }// end getPanTilt()

    public void setMediaConfiguration(final Node node, MediaConfig mediaConfig,
                                      final ConfigChangeCallback cb) {
        AgentHttpClient agentClient = new AgentHttpClient(client, node.getConfigUrl());
        agentClient.post("/raw/media/configuration", mediaConfig.toString(), cb);
    }

    public void setSensorConfiguration(final Node node, SensorConfig sensorConfig,
                                       final ConfigChangeCallback cb) {
        AgentHttpClient agentClient = new AgentHttpClient(client, node.getConfigUrl());
        agentClient.post("/raw/sensor/configuration", sensorConfig.toString(), cb);
    }

    public void setMediaPlayback(final Node node, DeviceIdType id, double timestamp,
                                 boolean play, final ConfigChangeCallback cb) {

        // The device id fills the %s, giving for example "/raw/media/<id>/play".
        String path = play ? "/raw/media/%s/play" : "/raw/media/%s/stop";

        AgentHttpClient agentClient = new AgentHttpClient(client, node.getBaseUrl());
        // BigDecimal(double).toPlainString never uses exponent notation, e.g. 1.5E9 becomes
        // "1500000000", but it writes the exact binary value, so 0.1 becomes a long string of
        // digits.
        agentClient.post(String.format(path, id.toString()),
                new BigDecimal(timestamp).toPlainString(),
                cb);
    }

    public void setWifiConfiguration(final Node node, final ConfigChangeCallback cb) {

        AgentHttpClient agentClient = new AgentHttpClient(client, node.getConfigUrl());
        agentClient.post("/raw/device/wifi/configuration",
                node.getWifiSettings().toString(), cb);
    }

    public void sendRaw(String path, String body, ConfigChangeCallback cb) {
        // This goes straight to the connected host rather than through the relay; path is joined
        // after "/raw/", so it should not start with a slash.
        client.post("/raw/" + path, body, cb);
    }

    public void connect(String host, SSLContext sslContext, final ConfigChangeCallback cb) {
        this.client = new BasicHttpClient(host, sslContext);

        // connect replaces the shared client; the callback gets the device id reply, or code 0 or
        // 3 if the host cannot be reached.
        client.get("/raw/device/id", cb);
    }

    public void requestNodeInfo(ArrayList<String> requests,
                                final Node node,
                                final ResultCallback cb) {
        AgentHttpClient agentClient = new AgentHttpClient(client, node.getConfigUrl());
        new EncapsulationClient(agentClient, "getNodeInfo").sendRequests(requests,
                new ResultCallback() {
                    @Override
                    public void onResult(int code, Map<String, Object> mData) {
                        // Only an exact 200 applies the data; sendRequests always reports success
                        // as 200, so this covers every successful reply.
                        if (code == 200) {
                            // update our node with the new data
                            node.applyUpdates(mData);
                            GalnoNoApplication.activateNode(node.getUnitId(), node);
                        }
                        if (cb != null) cb.onResult(code, mData);
                    }
                });
    }

    public void requestPtzInfo(ArrayList<String> requests, final PanTiltZoomValues values, final Node node, final ResultCallback cb) {
        AgentHttpClient agentClient = new AgentHttpClient(client, node.getConfigUrl());
        EncapsulationClient encapsulationClient = new EncapsulationClient(agentClient, "getPTZInfo");
        // Without a controller nothing is sent and cb is never called.
        final PanTiltZoomController controller=node.getPanTiltZoomController();
        if(controller != null) {
            encapsulationClient.sendRequests(requests, new ResultCallback() {
                @Override
                public void onResult(int code, Map<String, Object> mData) {
                    if (code == 200) {
                        // values is filled in place from the reply and then stored in the
                        // controller's state.
                        values.applyResponses(mData);
                        controller.getState().setValues(values);
                    }
                    if (cb != null) cb.onResult(code, mData);
                }
            });
        }
        else {
            Log.e("TARC-GalnoNoApi",
                    String.format("Failed to get PTZ Controller for node '%s'", node.getUnitId()));
        }
    }
//end requestPTZInfo()

    public void requestModuleInfo(final ArrayList<String> requests, final ResultCallback cb) {
        GalnoNoApplication.getModuleDiscovery();
        AgentHttpClient agentClient = new AgentHttpClient(client, "https://" + ModuleDiscovery.host+ ":443");
    	new EncapsulationClient(agentClient, "getModuleInfo").sendRequests(requests, cb);
    }
//end requestModuleInfo

    public void getVoiceChannelUsage(ConfigChangeCallback cb) {
        client.get(":9900/tww/network/voice_channel_usage", cb);
    }

}
