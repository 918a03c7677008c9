/*
 * Holds the wireless feature's settings on top of TimerBase, always under the name "wireless", and
 * copies the enabled, wake-on-trigger and wake-on-wireless flags to and from an org.json object.
 */
package unnamed;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WirelessFeature extends TimerBase
{
	public WirelessFeature() {
		super("wireless");
	}

	public WirelessFeature(WirelessFeature orig) {
		super(orig);
	}

	/**
	 * Each flag is read in its own try, so a missing or mistyped key is logged and leaves only
	 * that setting unchanged. A null object changes nothing.
	 */
	public void loadFromJson(JSONObject wirelessObj){
		if (wirelessObj != null) {
			try {
				this.setEnabled(wirelessObj.getBoolean("enabled"));
			} catch (JSONException e) {
				Log.e("Wireless", "Error", e);
			}
			try {
				this.setWakeOnTrigger(wirelessObj.getBoolean("wake_on_trigger"));
			} catch (JSONException e) {
				Log.e("Wireless", "Error", e);
			}
			try {
				this.setWakeOnWireless(wirelessObj.getBoolean("wake_on_wireless"));
			} catch (JSONException e) {
				Log.e("Wireless", "Error", e);
			}
		}
	}

	/**
	 * Always writes all three flags. Unlike TriggerFeature, it never writes a threshold.
	 */
	public JSONObject toJson() {
		final JSONObject obj = new JSONObject();
		try {
			obj.put("enabled", this.isEnabled());
		} catch (JSONException e) {
			Log.e("Wireless", "Error", e);
		}
		try {
			obj.put("wake_on_trigger", this.isWakeOnTrigger());
		} catch (JSONException e) {
			Log.e("Wireless", "Error", e);
		}
		try {
			obj.put("wake_on_wireless", this.isWakeOnWireless());
		} catch (JSONException e) {
			Log.e("Wireless", "Error", e);
		}
		return obj;
	}
};
