/*
 * Holds one trigger's settings on top of TimerBase: enabled, wake-on-trigger, wake-on-wireless and
 * a threshold. It copies them to and from an org.json object.
 */
package unnamed;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TriggerFeature extends TimerBase
{
	/**
	 * Starts at 1 and keeps that value unless a copy or a "threshold" key in loaded JSON replaces
	 * it.
	 */
	private int threshold = 1;

	public TriggerFeature() {

	}

	public TriggerFeature(TriggerFeature orig) {
		super(orig);
		this.setThreshold(orig.getThreshold());
	}

	public TriggerFeature(TriggerType type) {
		super(type.toString());
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public void loadFromJson(JSONObject triggerObj){
		if (triggerObj != null) {
			// Each key is read in its own try, so a missing or mistyped key is logged and leaves
			// that one setting unchanged while the rest still load.
			try {
				this.setEnabled(triggerObj.getBoolean("enabled"));
			} catch (JSONException e) {
				Log.e("Trigger", "Error", e);
			}
			try {
				this.setWakeOnTrigger(triggerObj.getBoolean("wake_on_trigger"));
			} catch (JSONException e) {
				Log.e("Trigger", "Error", e);
			}
			try {
				this.setWakeOnWireless(triggerObj.getBoolean("wake_on_wireless"));
			} catch (JSONException e) {
				Log.e("Trigger", "Error", e);
			}
			try {
				this.setThreshold(triggerObj.getInt("threshold"));
			} catch (JSONException e) {
				Log.e("Trigger", "Error", e);
			}
		}
	}

	public JSONObject toJson() {
		final JSONObject obj = new JSONObject();
		try {
			obj.put("enabled", this.isEnabled());
		} catch (JSONException e) {
			Log.e("Trigger", "Error", e);
		}
		try {
			obj.put("wake_on_trigger", this.isWakeOnTrigger());
		} catch (JSONException e) {
			Log.e("Trigger", "Error", e);
		}
		try {
			obj.put("wake_on_wireless", this.isWakeOnWireless());
		} catch (JSONException e) {
			Log.e("Trigger", "Error", e);
		}
		// The threshold is written only when the name equals "trigger_audio", so other triggers
		// serialize just the three boolean flags.
		if (this.getName().equals(TriggerType.trigger_audio.name())) {
			try {
				obj.put("threshold", this.getThreshold());
			} catch (JSONException e) {
				Log.e("Trigger", "Error", e);
			}
		}
		return obj;
	}

	public int getThreshold() {
		return threshold;
	}
};
