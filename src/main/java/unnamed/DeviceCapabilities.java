/*
 * Jackson maps the JSON keys device, videoCodecs and settings onto a device's name, its supported
 * video codecs and its setting options.
 */
package unnamed;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class DeviceCapabilities {

	@JsonProperty("device")
	private String mDevice;
	@JsonProperty("videoCodecs")
	private ArrayList<String> mSupportedVideoCodecs;
	@JsonProperty("settings")
	private ArrayList<SettingOptions> mSettings;
	
	/**
	 * Both lists start empty, so they stay non-null when the JSON omits their keys.
	 */
	public DeviceCapabilities(){
		mSupportedVideoCodecs = new ArrayList<String>();
		mSettings = new ArrayList<SettingOptions>();
	}
	
	public String getDevice(){
		return mDevice;
	}
	
	public ArrayList<SettingOptions> getSettings(){
		return mSettings;
	}
}
