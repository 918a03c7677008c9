package com.galnono.tarc.model;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The channel count is read from JSON and is not derived from the list size.
 */
public class VoiceChannelStatus {
	
	@JsonProperty("voice_channel_count")
	private int mChannelCount = 0;
	
	@JsonProperty("network_id")
	private String mNetworkId = null;
	
	/**
	 * Starts empty, so a missing key yields an empty list, not null.
	 */
	@JsonProperty("active_channels")
	private ArrayList<ChannelInfo> mVoiceChannels = new ArrayList<ChannelInfo>();

	public VoiceChannelStatus() {}

    /**
     * Get the mChannelCount.
     * @return returns the value set for mChannelCount.
     */
	public int getChannelCount() {
		return mChannelCount;
	}

    /**
     * Get the mVoiceChannels.
     * @return returns the value set for mVoiceChannels.
     */
	public ArrayList<ChannelInfo> getVoiceChannels() {
		return mVoiceChannels;
	}

}
