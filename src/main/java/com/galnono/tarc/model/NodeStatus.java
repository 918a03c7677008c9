/*
 * Holds one network node's status for display and comparison. The annotated fields are named for
 * Jackson's JSON mapping, the setters fill the others, and updateFromJson passes a JSON tree to
 * MapperUtil to update the capabilities object. refresh() should follow those updates: it derives
 * the routing mode from this node's command flag and the user's priority, and fixes the IP address
 * from the serial number once. isEquivalent compares a chosen subset of settings, and
 * countCapabilities sums the capability flags.
 */
package com.galnono.tarc.model;

import com.galnono.tarc.GalnoNoApplication;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonProperty;

import unnamed.MapperUtil;
import unnamed.SleepMode;

/**
 * Status of one network node. Most fields are read from JSON by name; the routing mode and IP
 * address are derived later by refresh().
 */
public class NodeStatus {

	/** The routing mode of this node. */
	private RoutingMode routingMode;

	/** The audio volume. */
	private int audioVolume;

	/** The subnet mask. */
	private String subnetMask;

	/** The GPS antenna power. */
	private boolean gpsAntennaPowered;

	/** The voice channel count, -1 until known. */
	private int channelCount = -1;

	/** The network audibles. */
	private boolean networkAudiblesOn;

	/** Are we a command center or not */
	private boolean commandMode;

	/** The headset. */
	private String headset;

	/** The minimum GPS source. */
	private String minGpsSource;

	/** The operational mode. */
	@JsonProperty("operational_mode")
	private String mOperationalMode;

	/** The voice channel. */
	@JsonProperty("voice_channel")
	private String mVoiceChannel;

	/** The command priority. */
	@JsonProperty("command_priority")
	private int mCommandPriority;

	/** The CoT symbol. */
	@JsonProperty("symbology")
	private String mCoTSymbol;

	/** The GPS power. */
	private boolean gpsPowered;

	/** The Zeroized flag */
	@JsonProperty("zeroized")
	private boolean mZeroized = false;

	/** The active video url. */
	@JsonProperty("active_video_uri")
	private String mVideoURL;

	/** The serial number. */
	@JsonProperty("serial_number")
	private int mSerialNumber;

	/** The expected update period. */
	@JsonProperty("expected_update_period")
	private int mExpectedUpdatePeriod;

	/** The age. */
	@JsonProperty("age")
	private int mAge;

	/** The hop count. */
	@JsonProperty("hop_count")
	private int mHopCount;

	/**
	 * Filled from JSON "sleep_mode".
	 */
	@JsonProperty("sleep_mode")
	private SleepMode mSleepMode;

	/** The designated node. */
	@JsonProperty("designated_node")
	private boolean mDesignatedNode;

	/**
	 * Filled from JSON "designated_quality".
	 */
	@JsonProperty("designated_quality")
	private String mDesignatedQuality;

	/**
	 * Filled from JSON "ntr_quality" and returned by getNtrQuality.
	 */
	@JsonProperty("ntr_quality")
	private String mNtrQuality;

	/**
	 * Filled from JSON "healthy".
	 */
	@JsonProperty("healthy")
	private boolean mHealthy;

	/**
	 * Stays at -1.0 when the JSON carries no battery value, so callers can tell "unknown" apart
	 * from an empty battery.
	 */
	@JsonProperty("battery")
	private double mBatteryLevel = -1.0;

	/**
	 * Created eagerly. updateFromJson writes the capability flags into this object.
	 */
	private DeviceCapabilities stats = new DeviceCapabilities();
	
	/**
	 * Filled from JSON "alias" or by setAlias; getAlias and getName both return it.
	 */
	@JsonProperty("alias")
	private String mAlias;
	
	/**
	 * Set once by assignIpAddress and never recomputed afterwards.
	 */
	private String ipAddress;

	/**
	 * Command nodes get the upper-case modes and other nodes the lower-case ones. A user command
	 * priority of 0 selects alt or ALT, and any other value selects cmd or CMD.
	 */
	private void chooseRoutingMode(boolean commandNode, int userCommandPriority) {

		// not a command center
		if( ! commandNode){
			// Non-command node: priority 0 gives alt, and priority 2 gives cmd.
			if(userCommandPriority == 0){
				routingMode = RoutingMode.alt;
			} 
			// every other manet is a cmd
			else if(userCommandPriority >= 1 || userCommandPriority <= 3){
				routingMode = RoutingMode.cmd;
			}
		}
		// we are a command center
		else {
			// Command node: priority 0 gives ALT, and priority 2 gives CMD.
			if(userCommandPriority == 0){
				routingMode = RoutingMode.ALT;
			} 
			// every other manet is a CMD
			else if(userCommandPriority >= 1 || userCommandPriority <= 3){
				routingMode = RoutingMode.CMD;
			}
		}
	}

	/**
	 * Null matches only null. Any two modes starting with "edge" match regardless of case and
	 * suffix, e.g. "Edge-1" and "EDGE2". Otherwise the modes must be equal ignoring case.
	 */
	private boolean matchesMode(String mode1, String mode2){
		if(mode1 == null || mode2 == null){
			if(mode1 == null && mode2 == null){
				// null and null is a match
				return true;
			} else {
				// one is null and is not a match
				return false;
			}
		}
		// both start with "edge", case insensitive
		if(mode1.toLowerCase().startsWith("edge") && mode2.toLowerCase().startsWith("edge")){
			return true;
		}
		// test equal case insensitive
		else if(mode1.equalsIgnoreCase(mode2)){
			return true;
		}

		// neither of the conditions were met
		else {
			return false;
		}
	}

	/**
	 * Below 256 the third octet is 0 and the id is the fourth. Larger ids give a third octet of
	 * (id/256) mod 128 and a fourth of id mod 256, so id 1000 gives 3 and 232.
	 */
	private void assignIpAddress(int mfrMobileId){
		// only assign when no address is known yet
		if (ipAddress == null){
			if(mfrMobileId < 256){
				ipAddress = "10.1.0." + String.valueOf(mfrMobileId);
			} 
			// larger ids are spread over the third and fourth octets
			else {
				ipAddress =	"10.1." +
						String.valueOf( (mfrMobileId/256)%128 ) + "." +
						String.valueOf(mfrMobileId % 256);
			}
		}
	}

	/***========================================================================
	 *            PUBLIC METHODS
	 ========================================================================***/

	/**
	 * Calculate the routing mode and assign the ip address from the serial number
	 */
	public void refresh() {

		// Read on every refresh, so the routing mode follows the command priority of the user's
		// node.
		int userCommandPriority = GalnoNoApplication.getUserCommandPriority();

		// commandMode is read as it stands now, so setCommandMode must come before refresh for the
		// change to count. The serial number below is also read as it stands, so a refresh before
		// it is set fixes the address at 10.1.0.0.
		chooseRoutingMode(commandMode, userCommandPriority);

		// Takes effect only while no address is set. A later change of serial number does not move
		// the address.
		assignIpAddress(mSerialNumber);

	}

	public void updateFromJson(JsonNode json) {
		// Updates only the capability flags, not this node's annotated status fields.
		MapperUtil.updateFromJson(stats, json);
	}

	/***========================================================================
	 * 
	 * GETTERS AND SETTERS BELOW
	 * 
	 ========================================================================***/

	/**
	 * Sets the local setting saying whether the user intends to set the map to command mode
	 * 
	 * @param commandMode
	 */
	public void setCommandMode(boolean commandMode) {
		// The routing mode does not change until the next refresh().
		this.commandMode = commandMode;
	}

	public void setCommandPriority(int commandPriority) {
		// This node's own priority is compared by isEquivalent; the routing mode uses the user's
		// priority from the application instead.
		this.mCommandPriority = commandPriority;
	}

	public void setAlias(String alias) {
		this.mAlias = alias;
	}

	/**
	 * Not equals(). It compares alias, operational mode, CoT symbol, command priority, GPS antenna
	 * power, GPS power, audio volume, voice channel, headset, network audibles and minimum GPS
	 * source, but not serial number, battery, hop count or IP address. Both objects must be of
	 * exactly the same class.
	 */
	public boolean isEquivalent(Object obj) {
		// Starts true, and every mismatch that does not return only clears it, so any single
		// mismatch yields false.
		boolean equal = true;

		if (this == obj) {
			// The same instance is equivalent without any field being compared.
			equal = true;
		}
		else if (obj == null) {
			equal = false;
		}
		else if (getClass() != obj.getClass()) {
			equal = false;
		}
		else {
			NodeStatus other = (NodeStatus) obj;

			// A mismatch in alias, CoT symbol or headset returns at once. Other mismatches
			// only set the result to false.
			if (mAlias != null) {
				// The alias comparison is case-sensitive: "Alpha" and "alpha" are not equivalent.
				if (!mAlias.equals(other.getAlias())) {
					return false;
				}
			} else if (other.getAlias() != null) {
				return false;
			}

			// Goes through matchesMode, so two different "edge" modes count as the same mode.
			if (!matchesMode(mOperationalMode, other.getOperationalMode())) {
				equal = false;
			}

			if (mCoTSymbol != null) {
				if (!mCoTSymbol.equals(other.getCoTSymbol()))
				{
					return false;
				}
			} else if (other.getCoTSymbol() != null) {
				return false;
			}

			// Else-if chain: after the first mismatch here, later fields in the chain are not
			// compared, which cannot change a false result.
			if (mCommandPriority != other.mCommandPriority) {
				equal = false;
			}
			else if (gpsAntennaPowered != other.isGpsAntennaPowered()) {
				equal = false;
			}
			else if (gpsPowered != other.isGpsPowered()) {
				equal = false;
			}
			else if (audioVolume != other.getAudioVolume()) {
				equal = false;
			}
			else if (mVoiceChannel != null ? !mVoiceChannel.equals(other.getVoiceChannel())
					: other.getVoiceChannel() != null) {
				equal = false;
			}
			else {
				// Reached only when priority, both GPS flags, volume and voice channel all agree.
				if (headset != null) {
					if (!headset.equals(other.getHeadset()))
						return false;
				} else if (other.getHeadset() != null)
					return false;
				// Within this chain, the minimum GPS source is compared only when the audibles
				// flags agree.
				if (networkAudiblesOn != other.isNetworkAudiblesOn()) {
					equal = false;
				}
				else if (minGpsSource != null) {
					if (!minGpsSource.equals(other.getMinGpsSource())) {
						equal = false;
					}
				}
				else if (other.getMinGpsSource() != null) {
					equal = false;
				}
			}
		}

		// False here means that only operational mode or one of the chained fields differed.
		return equal;
	}

	/**
	 * Gets the alias.
	 * 
	 * @return the alias
	 */
	public String getAlias() {
		return mAlias;
	}

	public String getName() {
		// The same value as getAlias, so it is null when no alias has been read or set.
		return mAlias;
	}

	/**
	 * Sets the audio volume.
	 * 
	 * @param audioVolume
	 *            the new audio volume
	 */
	public void setAudioVolume(int audioVolume) {
		this.audioVolume = audioVolume;
	}

	/**
	 * Sets the subnet mask.
	 * 
	 * @param subnetMask
	 *            the new subnet mask
	 */
	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}

	/**
	 * Sets the GPS antenna power.
	 * 
	 * @param antennaPower
	 *            the new GPS antenna power
	 */
	public void setGpsAntennaPowered(boolean antennaPower) {
		this.gpsAntennaPowered = antennaPower;
	}

	/**
	 * Gets the serial number.
	 * 
	 * @return the serial number
	 */
	public int getSerialNumber() {
		return mSerialNumber;
	}

	/**
	 * Sets the voice channel count.
	 * 
	 * @param channelCount
	 *            the new voice channel count
	 */
	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	/**
	 * Sets the headset.
	 * 
	 * @param headset
	 *            the new headset
	 */
	public void setHeadset(String headset) {
		this.headset = headset;
	}

	/**
	 * Sets the network audibles.
	 * 
	 * @param networkAudiblesOn
	 *            the new network audibles
	 */
	public void setNetworkAudiblesOn(boolean networkAudiblesOn) {
		this.networkAudiblesOn = networkAudiblesOn;
	}

	/**
	 * Get how many network hops this device is away from us
	 * 
	 * @return the hop count
	 */
	public int getHopCount() {
		return mHopCount;
	}

	/**
	 * Sets the minimum GPS source.
	 * 
	 * @param minGpsSource
	 *            the new minimum GPS source
	 */
	public void setMinGpsSource(String minGpsSource) {
		this.minGpsSource = minGpsSource;
	}

	/**
	 * Sets the GPS power.
	 * 
	 * @param gpsPowered
	 *            the new GPS power
	 */
	public void setGpsPowered(boolean gpsPowered) {
		this.gpsPowered = gpsPowered;
	}

	/**
	 * Get the battery level
	 * 
	 * @return the battery level
	 */
	public double getBatteryLevel() {
		// -1.0 when no battery value was read.
		return mBatteryLevel;
	}

	public void setOperationalMode(String mwdOperationalMode) {
		this.mOperationalMode = mwdOperationalMode;
	}

	public String getNtrQuality() {
		return mNtrQuality;
	}

	public void setVoiceChannel(String mwdVoiceChannel) {
		this.mVoiceChannel = mwdVoiceChannel;
	}

	public int getCommandPriority() {
		return mCommandPriority;
	}

	public void setCoTSymbol(String coTSymbol) {
		this.mCoTSymbol = coTSymbol;
	}

	public RoutingMode getRoutingMode() {
		// Null until the first refresh().
		return routingMode;
	}

	public String getSubnetMask()
	{
		return subnetMask;
	}

	public String getIpAddress()
	{
		// Null until refresh() has assigned it, and unchanged by any later refresh.
		return ipAddress;
	}

	/**
	 * Counts the eight capability flags that are true, so the result is 0 to 8. It is 0 when stats
	 * is null.
	 */
	public int countCapabilities() {
		int capabilitiesCount = 0;
		if (stats != null) {
		// With only video and snapshot true this sums to 2.
		capabilitiesCount = (stats.getVideoId() ? 1 : 0) + (stats.getAudioVideoId() ? 1 : 0) + (stats.getAudioIpId() ? 1 : 0) + (stats.getAudioVoiceChannelId() ? 1 : 0) + (stats.getIpDeviceId() ? 1 : 0) + (stats.getTriggerOutId() ? 1 : 0) + (stats.getPowerOutId() ? 1 : 0) + (stats.getSnapshotId() ? 1 : 0);
		}
		return capabilitiesCount;
	}

	public DeviceCapabilities getStats() {
		// Returns the held object itself, so updateFromJson changes are seen by anyone holding it.
		return stats;
	}

	public boolean isZeroized()	{
		// False unless the JSON carried "zeroized" as true.
		return mZeroized;
	}

	public String getHeadset() {
		return headset;
	}

	public String getMinGpsSource() {
		return minGpsSource;
	}

	public String getOperationalMode() {
		return mOperationalMode;
	}

	public int getAudioVolume() {
		return audioVolume;
	}

	public String getVoiceChannel() {
		return mVoiceChannel;
	}

	public boolean isGpsAntennaPowered() {
		return gpsAntennaPowered;
	}

	public boolean isGpsPowered() {
		return gpsPowered;
	}

	public boolean isNetworkAudiblesOn() {
		return networkAudiblesOn;
	}

	public String getCoTSymbol() {
		return mCoTSymbol;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public int getExpectedUpdatePeriod() {
		// Filled only from JSON "expected_update_period", so it is 0 when that field is absent.
		return mExpectedUpdatePeriod;
	}

}
