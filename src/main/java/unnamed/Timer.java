/*
 * A timer with a duration and a repeating flag on top of TimerBase's name and wake flags.
 * SensorConfig builds one per element of its "timers" array through fromJson and serialises each
 * through toJson.
 */
package unnamed;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Timer extends TimerBase {

    public Timer() {
        super();
    }

    /**
     * Copies the name and wake flags through TimerBase's copy constructor, then duration and
     * repeating.
     */
    public Timer(Timer o) {
        super(o);

        this.duration = o.getDuration();
        this.repeating = o.isRepeating();
    }

    /**
     * Names the timer from the id's text, e.g. TimerId.timer_3 gives "timer_3".
     */
    public Timer(TimerId nm) {
        super(nm.toString());
    }

    /**
     * Each key is read separately, so a missing one is logged and that field keeps its current
     * value. The name comes from the integer "index": index 3 gives "timer_3", the same text as
     * TimerId.timer_3.
     */
    public void fromJson(JSONObject json) {
        if (json != null) {
            try {
                setEnabled(json.getBoolean("enabled"));
            } catch (JSONException e) {
                Log.e("Timer", "Error", e);
            }
        }

        if (json != null) {
            try {
                setWakeOnTrigger(json.getBoolean("wake_on_trigger"));
            } catch (JSONException e) {
                Log.e("Timer", "Error", e);
            }
        }

        if (json != null) {
            try {
                setWakeOnWireless(json.getBoolean("wake_on_wireless"));
            } catch (JSONException e) {
                Log.e("Timer", "Error", e);
            }
        }

        if (json != null) {
            try {
                setRepeating(json.getBoolean("repeating"));
            } catch (JSONException e) {
                Log.e("Timer", "Error", e);
            }
        }

        if (json != null) {
            try {
                setDuration(json.getInt("duration"));
            } catch (JSONException e) {
                Log.e("Timer", "Error", e);
            }
        }

        if (json != null) {
            try {
                this.name = String.format("timer_%s", json.getInt("index"));
            } catch (JSONException e) {
                Log.e("Timer", "Error", e);
            }
        }

    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isRepeating() {
        return repeating;
    }

    public void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }

    /**
     * Writes five keys; the name, and with it the index, is not part of the output.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("enabled", isEnabled());
        } catch (JSONException e) {
            Log.e("Timer", "Error", e);
        }

        try {
            json.put("wake_on_trigger", isWakeOnTrigger());
        } catch (JSONException e) {
            Log.e("Timer", "Error", e);
        }

        try {
            json.put("wake_on_wireless", isWakeOnWireless());
        } catch (JSONException e) {
            Log.e("Timer", "Error", e);
        }
        try {
            json.put("repeating", isRepeating());
        } catch (JSONException e) {
            Log.e("Timer", "Error", e);
        }
        try {
            json.put("duration", getDuration());
        } catch (JSONException e) {
            Log.e("Timer", "Error", e);
        }

        return json;
    }

    private int duration;

    private boolean repeating;
}
