package com.galnono.tarc.model;

import android.util.Log;

import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONObject;

/**
 * The WifiSetting object is a model of a radio's Wifi settings, mapped to 
 * JSON keys. 
 * <p/>
 * Put/get accessors are provided to get/set specific values.
 */
public class WifiSettings {

	/**
	 * These defaults apply when the JSON omits the key or the object is built in code.
	 */
	@JsonProperty("authentication")
	private String mAuthentication = "open";
	
	/**
	 * Stays 0 when unset, and toString then leaves the channel out.
	 */
	@JsonProperty("channel")
	private int mChannel;
	
	@JsonProperty("cipher")
	private String mCipher = "aes-ccmp"; 
	
	@JsonProperty("protocol")
	private String mProtocol = "wpa2";
	
	@JsonProperty("ssid")
	private String mSsid;
	
	@JsonProperty("wpa_passphrase")
	private String mPassphrase;
	
	@JsonProperty("ssid_broadcast")
	private boolean mBroadcastSsid;
	
	public WifiSettings() {}

    /*
     * Get the Authentication.
     * @return returns the value set for mAuthentication
     */
	public String getAuthentication() {
		return mAuthentication;
	}

	/*
	 * Set the channel
	 * @param channel the new value for mChannel
	 */	
	public void setChannel(int channel) { 
		this.mChannel = channel; 
	}	

    /*
     * Set the Authentication.
     * @param auth the new value for mAuthentication
     */
	public void setAuthentication(String auth) {
		this.mAuthentication = auth;
	}

	/*
	 * Set the ssid broadcast status
	 * @param broadcast the new value for mBroadcastSsid
	 */	
	public void setBroadcastSsid(boolean broadcast) { 
		this.mBroadcastSsid = broadcast; 
	}	

	/**
	 * A helper to compare the field values of two WifiSettings
	 * 
	 * @param other
	 *            the settings to compare with
	 * @return whether they are the same or not
	 */
	public boolean isSameAs(WifiSettings other) {
		// A null other gives false. The passphrase, authentication, cipher, protocol and ssid of
		// this object are dereferenced, so each must be non-null; those of other may be null.
		if (other == null)
			return false;
		return this.getPassphrase().equals(other.getPassphrase())
				&& this.getAuthentication().equals(other.getAuthentication())
				&& this.getChannel() == other.getChannel()
				&& this.getCipher().equals(other.getCipher())
				&& this.getProtocol().equals(other.getProtocol())
				&& this.getSsid().equals(other.getSsid())
				&& this.isBroadcastSsid() == other.isBroadcastSsid();
	}

	
	/*
	 * Get the channel
	 * @return the current value for channel
	 */	
	public int getChannel() { 
		return this.mChannel;
	}	

    /**
     * Set the Cipher.
     * @param cipher the new value for mCipher
     */
	public void setCipher(String cipher) {
		this.mCipher = cipher;
	}

    /**
     * Get the Cipher.
     * @return returns the value set for mCipher
     */
	public String getCipher() {
		return mCipher;
	}

    /**
     * Set the Protocol.
     * @param protocol the new value for mProtocol
     */
	public void setProtocol(String protocol) {
		this.mProtocol = protocol;
	}
	
    /**
     * Get the Protocol.
     * @return returns the value set for mProtocol
     */
	public String getProtocol() {
		return mProtocol;
	}

    /**
     * Set the Ssid.
     * @param ssid the new value for mSsid.
     */
	public void setSsid(String ssid) {
		this.mSsid = ssid;
	}

    /**
     * Get the Ssid.
     * @return returns the value set for mSsid.
     */
	public String getSsid() {
		return mSsid;
	}

	/*
	 * Set the Passphrase.
	 * @param passphrase the new value for mPassphrase.
	 */
	public void setPassphrase(String passphrase) {
		this.mPassphrase = passphrase;
	}

	/*
	 * Get the Broadcast Ssid.
	 * return the value set for mBroadcastSsid
	 */
	public boolean isBroadcastSsid() {
		return this.mBroadcastSsid;
	}	
	
	/*
	 * Get the Passphrase.
	 * @return returns the value set for mPassphrase.
	 */
	public String getPassphrase() {
		return mPassphrase;
	}	


    /**
     * Overrides the toString() method to return the WifiSetting
     * represented as a JSON Object.   
     * 
     * @return the WifiSetting represented as a JSON Object
     */
	@Override
	public String toString() {
		// The keys match the JsonProperty names above.
		JSONObject jsonObj = new JSONObject();

		// Each put has its own try, so one failure does not drop the remaining keys.
		try {
			jsonObj.put("authentication", getAuthentication());
		} catch (Exception e) {
			Log.e("WifiSettings", "Error", e);
		}
		
		try {
			// Only a positive channel is written; 0 or below is omitted.
			if (getChannel() > 0) {
				jsonObj.put("channel", getChannel());
			}
		} catch (Exception e) {
			Log.e("WifiSettings", "Error", e);
		}

		try {
			jsonObj.put("cipher", getCipher());
		} catch (Exception e) {
			Log.e("WifiSettings", "Error", e);
		}

		try {
			jsonObj.put("protocol", getProtocol());
		} catch (Exception e) {
			Log.e("WifiSettings", "Error", e);
		}

		// org.json's put with a null value removes the key, so an unset ssid or passphrase is left
		// out rather than written as null.
		try {
			jsonObj.put("ssid", getSsid());
		} catch (Exception e) {
			Log.e("WifiSettings", "Error", e);
		}
		
		try {
			jsonObj.put("ssid_broadcast", isBroadcastSsid());
		} catch (Exception e) {
			Log.e("WifiSettings", "Error", e);
		}
		
		try {
			jsonObj.put("wpa_passphrase", getPassphrase());
		} catch (Exception e) {
			Log.e("WifiSettings", "Error", e);
		}
		
		return jsonObj.toString();
	}
}
