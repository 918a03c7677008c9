package com.galnono.tarc.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Flags parsed from JSON, each mapped to a key ending in "_id0". A key missing from the input
 * leaves its flag false.
 */
public class DeviceCapabilities {
	
	/**
	 * Jackson sets these fields directly through the annotations, so no setters are needed; the
	 * fields stay protected for subclasses.
	 */
	@JsonProperty("audio_ip_id0")
	protected boolean mAudioIpId;
	
	@JsonProperty("audio_video_id0")
	protected boolean mAudioVideoId;
	
	@JsonProperty("audio_voice_channel_id0")
	protected boolean mAudioVoiceChannelId;
	
	@JsonProperty("ip_device_id0")
	protected boolean mIpDeviceId;

	@JsonProperty("power_out_id0")
	protected boolean mPowerOutId;
	
	@JsonProperty("trigger_out_id0")
	protected boolean mTriggerOutId;
	
	@JsonProperty("video_id0")
	protected boolean mVideoId;
	
	@JsonProperty("ptz_id0")
	protected boolean mPTZId;
	
	@JsonProperty("snapshot_id0")
	protected boolean mSnapshotId;
	
	/**
	 * Jackson uses this no-argument constructor before it fills the fields.
	 */
	public DeviceCapabilities() {}

    /**
     * Get the mAudioIpId.
     * @return returns the value set for mAudioIpId.
     */
	public boolean getAudioIpId() {
		return mAudioIpId;
	}

    /**
     * Get the mAudioVideoId.
     * @return returns the value set for mAudioVideoId.
     */
	public boolean getAudioVideoId() {
		return mAudioVideoId;
	}

    /**
     * Get the mAudioVoiceChannelId.
     * @return returns the value set for mAudioVoiceChannelId.
     */
	public boolean getAudioVoiceChannelId() {
		return mAudioVoiceChannelId;
	}

    /**
     * Get the mIpDeviceId.
     * @return returns the value set for mIpDeviceId.
     */
	public boolean getIpDeviceId() {
		return mIpDeviceId;
	}

    /**
     * Get the mPowerOutId.
     * @return returns the value set for mPowerOutId.
     */
	public boolean getPowerOutId() {
		return mPowerOutId;
	}

    /**
     * Get the mTriggerOutId.
     * @return returns the value set for mTriggerOutId.
     */
	public boolean getTriggerOutId() {
		return mTriggerOutId;
	}

    /**
     * Get the mVideoId.
     * @return returns the value set for mVideoId.
     */
	public boolean getVideoId() {
		return mVideoId;
	}

    /**
     * Get the mPTZId.
     * @return returns the value set for mPTZId.
     */
	public boolean getPTZId() {
		return mPTZId;
	}

    /**
     * Get the mSnapshotId.
     * @return returns the value set for mSnapshotId.
     */
	public boolean getSnapshotId() {
		return mSnapshotId;
	}

}
