/*
 * Lists device identifier kinds. Each constant carries a string equal to its own name, which
 * toString returns.
 */
package unnamed;

public enum DeviceIdType {
	    ip_device_id0("ip_device_id0"),
	    audio_video_id0("audio_video_id0"),
	    video_id0("video_id0"),
	    audio_ip_id0("audio_ip_id0"),
	    audio_voice_channel_id0("audio_voice_channel_id0"),
	    trigger_out_id0("trigger_out_id0"),
	    power_out_id0("power_out_id0"),
	    snapshot_id0("snapshot_id0");

	    private final String value;

	    private DeviceIdType(String value) {
	        this.value = value;
	    }

	    /**
	     * Returns true only for video_id0 and audio_video_id0; supportsVideo below gives the same
	     * answer for every constant.
	     */
	    public boolean isVideoCapable() {
	    	return (this.value == DeviceIdType.video_id0.value || this.value == DeviceIdType.audio_video_id0.value);
	    }

	    public boolean supportsVideo() {
	    	return (this.value == DeviceIdType.video_id0.value || this.value == DeviceIdType.audio_video_id0.value);
	    }
	    
	    @Override
	    public String toString() {
	        return value;
	    }
}
