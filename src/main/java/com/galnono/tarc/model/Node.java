/*
 * Holds the client-side model of one node: URLs and ids from JSON, status, position, configuration
 * blocks, media and one Fetcher per media type. Data arrives through three entry points:
 * applyUpdates for keyed configuration values, applyLocation for position data, and applyCheckin
 * for status reports. applyCheckin also sets the time after which the node counts as stale. The
 * media and fetchers maps share the media type string as key and change together in addMedia and
 * removeMedia. Fetcher reads isDeleted to skip requests for a deleted node.
 */
package com.galnono.tarc.model;

import android.util.Log;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DeviceIdType;
import unnamed.MapperUtil;
import unnamed.MediaConfig;
import unnamed.ModelMap;
import unnamed.NetworkTools;
import unnamed.SensorConfig;
import unnamed.WaveformConfig;
import unnamed.WideBandLoadEntry;

public class Node {

	@JsonProperty("base_url")
	private String mBaseUrl;

	@JsonProperty("configuration_base_url")
	private String mConfigUrl;

	@JsonProperty("unit_id")
	private String mUnitId;

	@JsonProperty("network_id")
	private String mNetworkId;

	@JsonIgnore
	private Date mLastCheckin;

	/**
	 * Epoch milliseconds after which the node is stale; zero until the first check-in.
	 */
	@JsonIgnore
	private long mStaleTime;

	@JsonIgnore
	private WifiSettings mWifiSettings; 

	private MediaConfig mediaConfig;
	private SensorConfig sensorConfig;

	private String name;

	private PanTiltZoomController panTiltZoomController = null;
	private NodeStatus status = new NodeStatus();
	private Position position = new Position();

	private ModelMap<String, RangingResult> cache = new ModelMap<String, RangingResult>();

	private ConcurrentHashMap<String, Media> media = new ConcurrentHashMap<String, Media>();
	private ConcurrentHashMap<String, Fetcher> fetchers = new ConcurrentHashMap<String, Fetcher>();

	private WaveformConfig configuration = new WaveformConfig();

	@JsonIgnore
	private boolean mDeleted = false;

	/**
	 * Command mode is on when unit id and network id match ignoring case, e.g. "A1" and "a1".
	 */
	public void updateLocalStatus() {
		if(mUnitId.equalsIgnoreCase(mNetworkId)) {
			status.setCommandMode(true);
		} else {
			status.setCommandMode(false);
		}
	}

	public Node() {
	}

	public void addMedia(Media media) {
		this.media.put(media.getMediaType(), media);
		Fetcher fetcher = fetchers.get(media.getMediaType());
		if(fetcher == null) {
			// An existing Fetcher for this type is reused, keeping its busy state and listener; a
			// new one targets this node's unit id.
			fetcher = new Fetcher(mUnitId, DeviceIdType.valueOf(media.getMediaType()));
			fetchers.put(media.getMediaType(), fetcher);
		}
	}

	public void setCache(ModelMap<String, RangingResult> cache) {
		this.cache = cache;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Each key sets one field from the value's toString(); null values and unknown keys are
	 * skipped. Boolean.valueOf gives true only for "true" in any case. Integer.valueOf throws
	 * NumberFormatException on non-numeric text, which stops the remaining keys.
	 */
	public void applyUpdates(Map<String, Object> updates) {
		for(String key:updates.keySet()) {
			Object o = updates.get(key);
			if(o != null) {
				String value = o.toString();

				switch(key) {
				case "device/model_number":

					setName(value);
					break;

				case "device/gps/power":
					boolean gpsPowered = Boolean.valueOf(value);
					status.setGpsPowered(gpsPowered);

					break;

				case "device/gps/antenna/power":
					boolean antennaPowered = Boolean.valueOf(value);
					status.setGpsAntennaPowered(antennaPowered);

					break;

				case "pli/min_gps_source":
					status.setMinGpsSource(value);

					break;

				case "tww/configuration/command_priority":
					int commandPriority = Integer.valueOf(value);
					status.setCommandPriority(commandPriority);

					break;

				case "networking/configuration/ip_static/subnet_mask":

					// The integer is handed to NetworkTools.getNetmask and the string it returns
					// is stored.
					int netmask = Integer.valueOf(value);
					String subnetMask = NetworkTools.getNetmask(netmask);

					status.setSubnetMask(subnetMask);

					break;

				case "device/headset":

					status.setHeadset(value);
					break;

				case "networking/symbology":

					status.setCoTSymbol(value);
					break;

				case "device/audio/volume":

					int volumeLevel = Integer.valueOf(value);
					status.setAudioVolume(volumeLevel);

					break;

				case "device/network_audibles":

					boolean audiblesOn = Boolean.valueOf(value);
					status.setNetworkAudiblesOn(audiblesOn);

					break;

				case "tww/configuration/active_load":
					// A fresh WideBandLoadEntry is filled from the JSON and replaces the active
					// load, whereas tww/configuration below is applied onto the existing
					// configuration object.
					JsonNode loadNode = MapperUtil.parseJsonString(value, JsonNode.class);
					WideBandLoadEntry configLoad = new WideBandLoadEntry();
					MapperUtil.updateFromJson(configLoad, loadNode);
					configuration.setActiveLoad(configLoad);

					break;

				case "tww/configuration":
					JsonNode configNode = MapperUtil.parseJsonString(value, JsonNode.class);
					MapperUtil.updateFromJson(configuration, configNode);

					break;

				case "sensor/configuration":
					// Sensor and media configs are created on first use and then read into with
					// fromJson; on bad JSON the error is logged and the object stays in place.
					if(sensorConfig == null){
						sensorConfig = new SensorConfig();
					}
					try {
						sensorConfig.fromJson(new JSONObject(value));
					} catch (JSONException e) {
						Log.e("Node Model", "Error decoding sensorConfig");
					}

					break;

				case "media/configuration":
					if(mediaConfig == null){
						mediaConfig = new MediaConfig();
					}
					try {
						mediaConfig.fromJson(new JSONObject(value));
					} catch (JSONException e) {
						Log.e("Node Model", "Error decoding mediaConfig");
					}

					break;

				case "device/wifi/configuration":
					// Wi-Fi settings are rebuilt from a new object each time, so fields missing
					// from the value do not carry over from the older settings.
					JsonNode wifiSettingsNode = MapperUtil.parseJsonString(value, JsonNode.class);
					WifiSettings other = new WifiSettings();
					MapperUtil.updateFromJson(other, wifiSettingsNode);
					setWifiSettings(other);

					break;
				}
			}
		}
	}

	/**
	 * Fields absent from node are set to null afterwards, so a missing key means unknown rather
	 * than the old value. E.g. {"latitude":1.0,"longitude":2.0} leaves altitude, heading, speed,
	 * climb and mgrs null. Source, satellites and the other unchecked fields are not cleared here.
	 */
	public void applyLocation(JsonNode node) {
		MapperUtil.updateFromJson(position, node);
		if(!node.has("altitude") && position.getAltitude()!=null) {
			position.setAltitude(null);
		}
		if(!node.has("heading") && position.getHeading()!=null) {
			position.setHeading(null);
		}
		if(!node.has("speed") && position.getSpeed()!=null) {
			position.setSpeed(null);
		}
		if(!node.has("climb") && position.getClimb()!=null) {
			position.setClimb(null);
		}
		if(!node.has("latitude") && position.getLatitude()!=null) {
			position.setLatitude(null);
		}
		if(!node.has("longitude") && position.getLongitude()!=null) {
			position.setLongitude(null);
		}
		if(!node.has("mgrs") && position.getMgrs()!=null) {
			position.setMgrs(null);
		}
	}

	public void setDeleted(boolean deleted) {
		mDeleted = deleted;
	}

	public Fetcher getFetcher(String type) {
		return fetchers.get(type);
	}

	public String getNetworkId() {
		return this.mNetworkId;
	}

	/**
	 * Dropping the Fetcher too means a later addMedia of this type starts with a new one that is
	 * not busy.
	 */
	public void removeMedia(Media media) {
		this.media.remove(media.getMediaType());
		this.fetchers.remove(media.getMediaType());
	}

	/**
	 * The check-in time is taken first and status is merged and refreshed. Then
	 * stream_configurations is passed on; JsonNode.get returns null when that key is missing. Only
	 * then is the stale time computed from the updated period, e.g. a check-in at t ms with a
	 * period of 30 gives t + 30000.
	 */
	public void applyCheckin(JsonNode status) {
		mLastCheckin = new Date();
		MapperUtil.updateFromJson(this.status, status);
		this.status.refresh();

		JsonNode streams = status.get("stream_configurations");
		this.status.updateFromJson(streams);

		//the node goes stale once the status timeout (in seconds) has passed since this check-in
		mStaleTime = mLastCheckin.getTime()+this.status.getExpectedUpdatePeriod()*1000;

	}

	public String getUnitId() {
		return mUnitId;
	}

	public String getBaseUrl() {
		return mBaseUrl;
	}

	public String getConfigUrl() {
		return mConfigUrl;
	}

	public String getPtzUrl() {
		String configBaseUrl = mBaseUrl;
		if (configBaseUrl != null && configBaseUrl.lastIndexOf(":") != -1) {
			configBaseUrl = configBaseUrl.replace("https", "http");
			configBaseUrl = configBaseUrl.substring(0, configBaseUrl.lastIndexOf(":") + 1) + "9903/";
		} else {
			Log.e("Node Model", "Invalid PTZ config URL:" + configBaseUrl);
			configBaseUrl = null;
		}

		return configBaseUrl;
	}

	public String getName() {
		return name;
	}

	@JsonIgnore
	public MediaConfig getMediaConfig(){
		return mediaConfig;
	}

	@JsonIgnore
	public SensorConfig getSensorConfig(){
		return sensorConfig;
	}

	@JsonIgnore
	public WifiSettings getWifiSettings(){
		return mWifiSettings;
	}

	public Position getPosition() {
		return position;
	}

	public NodeStatus getStatus() {
		return this.status;
	}

	public ModelMap<String, RangingResult> getCache() {
		return cache;
	}

	public Date getLastCheckin() {
		return mLastCheckin;
	}

	public long getStaleTime() {
		return mStaleTime;
	}

	/**
	 * Returns the live map, not a copy, so changes made by callers act on this node.
	 */
	public ConcurrentHashMap<String, Media> getMediaMap() {
		return media;
	}

	/**
	 * Built on the first call with the unit id current then, and reused on every later call.
	 */
	public PanTiltZoomController getPanTiltZoomController() {
		if(panTiltZoomController==null) {
			panTiltZoomController = new PanTiltZoomController(mUnitId);
		}
		return panTiltZoomController;
	}

	public WaveformConfig getConfiguration() {
		return configuration;
	}

	public boolean isDeleted() {
		return mDeleted;
	}

	@JsonIgnore
	public void setMediaConfig(MediaConfig mediaConfig) {
		this.mediaConfig = mediaConfig;
	}

	@JsonIgnore
	public void setSensorConfig(SensorConfig sensorConfig) {
		this.sensorConfig = sensorConfig;
	}

	@JsonIgnore
	public void setStatus(NodeStatus status) {
		this.status = status;
	}
	
	@JsonIgnore
	public void setWifiSettings(WifiSettings wifiSettings) {
		this.mWifiSettings = wifiSettings;
	}
}
