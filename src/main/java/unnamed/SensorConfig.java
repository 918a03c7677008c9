/*
 * Holds a sensor's configuration: idle time, sleep mode, four trigger features, a wireless feature
 * and a list of timers. fromJson fills it from one JSON object, with trigger sections keyed by the
 * TriggerType strings and timers read from the "timers" array; toString writes the same layout
 * back as a JSON string. Every key is processed in its own try block, so a bad key is logged and
 * the remaining keys are still processed.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorConfig {


    public SensorConfig() {
        super();

    }

    /**
     * Each non-null feature is rebuilt through its own copy constructor and each Timer through
     * Timer(Timer), so the new list holds fresh Timer objects rather than the source's.
     */
    public SensorConfig(SensorConfig o) {
        super();

        if (o.getTrigger0() != null)
            this.trigger0 = new TriggerFeature(o.getTrigger0());
        if (o.getTrigger1() != null)
            this.trigger1 = new TriggerFeature(o.getTrigger1());
        if (o.getTriggerAudio() != null)
            this.triggerAudio = new TriggerFeature(o.getTriggerAudio());
        if (o.getTriggerVideo() != null)
            this.triggerVideo = new TriggerFeature(o.getTriggerVideo());
        if (o.getWireless() != null)
            this.wireless = new WirelessFeature(o.getWireless());

        ArrayList<Timer> oTimers = new ArrayList<Timer>(o.getTimers());
        for (Timer timer : oTimers) {
            this.timers.add(new Timer(timer));
        }


        this.idleTime = o.idleTime;

        if (o.getSleepMode() != null)
            this.sleepMode = new String(o.getSleepMode());

        o.toString();
        this.toString();
    }

    public int getIdleTime() {
        return idleTime;
    }

    public void setIdleTime(int idleTime) {
        this.idleTime = idleTime;
    }

    /**
     * Keys are independent: a missing key throws JSONException, which is logged, and the matching
     * field keeps its current value.
     */
    public void fromJson(JSONObject json) {
        if (json != null) {
            try {
                setIdleTime(json.getInt("idle_time"));
            } catch (JSONException e) {
                Log.e("SensorConfig", "Error", e);
            }
        }

        if (json != null) {
            try {
                // Stored as the raw string with no check against SleepMode, whereas setSleepMode
                // only accepts an enum constant.
                this.sleepMode = json.getString("sleep_mode");
            } catch (JSONException e) {
                Log.e("SensorConfig", "Error", e);
            }
        }

        // Each trigger section builds a new TriggerFeature tagged with its TriggerType, loads it
        // and replaces whatever was set before; the next three blocks follow the same pattern.
        if (json != null) {
            try {
                JSONObject data = null;
                data = json.getJSONObject(TriggerType.trigger_0.toString());
                if (data != null) {
                    TriggerFeature trigger0 = new TriggerFeature(TriggerType.trigger_0);
                    trigger0.loadFromJson(data);
                    setTrigger0(trigger0);
                }
            } catch (JSONException e) {
                Log.e("SensorConfig", "Error", e);
            }
        }

        if (json != null) {
            try {
                JSONObject data = null;
                data = json.getJSONObject(TriggerType.trigger_1.toString());

                if (data != null) {
                    TriggerFeature trigger1 = new TriggerFeature(TriggerType.trigger_1);
                    trigger1.loadFromJson(data);
                    setTrigger1(trigger1);
                }
            } catch (JSONException e) {
                Log.e("SensorConfig", "Error", e);
            }
        }

        if (json != null) {
            try {
                JSONObject data = null;
                data = json.getJSONObject(TriggerType.trigger_video.toString());
                if (data != null) {
                    TriggerFeature triggerVideo = new TriggerFeature(TriggerType.trigger_video);
                    triggerVideo.loadFromJson(data);
                    setTriggerVideo(triggerVideo);
                }
            } catch (JSONException e) {
                Log.e("SensorConfig", "Error", e);
            }
        }

        if (json != null) {
            try {
                JSONObject data = null;
                data = json.getJSONObject(TriggerType.trigger_audio.toString());
                if (data != null) {
                    TriggerFeature triggerAudio = new TriggerFeature(TriggerType.trigger_audio);
                    triggerAudio.loadFromJson(data);
                    setTriggerAudio(triggerAudio);
                }
            } catch (JSONException e) {
                Log.e("SensorConfig", "Error", e);
            }
        }

        if (json != null) {
            try {
                JSONObject data = json.getJSONObject("wireless");
                if (data != null) {
                    WirelessFeature wirelessTrigger = new WirelessFeature();
                    wirelessTrigger.loadFromJson(data);
                    setWireless(wirelessTrigger);
                }

            } catch (JSONException e) {
                Log.e("SensorConfig", "Error", e);
            }
        }

        if (json != null) {
            try {
                // Timers are appended to the existing list, so two stored timers plus a
                // three-element array give five. An element that is not an object throws inside
                // the loop, ending it there while keeping the timers already added.
                JSONArray data = json.getJSONArray("timers");
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        Timer timer = new Timer();
                        timer.fromJson(data.getJSONObject(i));
                        addTimer(timer);
                    }
                }
            } catch (JSONException e) {
                Log.e("SensorConfig", "Error", e);
            }
        }
    }

    public String getSleepMode() {
        return sleepMode;
    }

    /**
     * Stores the enum's text, e.g. SleepMode.always_on becomes "always_on", so getSleepMode
     * returns a string whichever way the mode was set.
     */
    public void setSleepMode(SleepMode sleepMode) {
        this.sleepMode = sleepMode.toString();
    }

    /**
     * Returns the live list, so a caller's changes affect this object directly.
     */
    public ArrayList<Timer> getTimers() {
        return timers;
    }

    public void addTimer(Timer timer) {
        this.timers.add(timer);
    }

    public TriggerFeature getTrigger0() {
        return trigger0;
    }

    public void setTrigger0(TriggerFeature trigger0) {
        this.trigger0 = trigger0;
    }

    public TriggerFeature getTrigger1() {
        return trigger1;
    }

    public void setTrigger1(TriggerFeature trigger1) {
        this.trigger1 = trigger1;
    }

    public TriggerFeature getTriggerVideo() {
        return triggerVideo;
    }

    public void setTriggerVideo(TriggerFeature triggerVideo) {
        this.triggerVideo = triggerVideo;
    }

    public TriggerFeature getTriggerAudio() {
        return triggerAudio;
    }

    public void setTriggerAudio(TriggerFeature triggerAudio) {
        this.triggerAudio = triggerAudio;
    }

    public WirelessFeature getWireless() {
        return wireless;
    }

    public void setWireless(WirelessFeature wireless) {
        this.wireless = wireless;
    }

    public void clearTimers() {
        timers.clear();
    }

    @Override
    public String toString() {
        // Output holds the timers array, idle_time, sleep_mode, the four trigger keys and
        // wireless.
        JSONObject sensor = new JSONObject();

        JSONArray timers = new JSONArray();
        for (Timer timer : getTimers()) {
            timers.put(timer.toJson());
        }
        try {
            sensor.put("timers", timers);
        } catch (JSONException e) {
            Log.e("SensorConfig", "Error", e);
        }

        try {
            sensor.put("idle_time", getIdleTime());
        } catch (JSONException e) {
            Log.e("SensorConfig", "Error", e);
        }

        // A null sleepMode is dropped by JSONObject.put, so no sleep_mode key appears.
        try {
            sensor.put("sleep_mode", getSleepMode());
        } catch (JSONException e) {
            Log.e("SensorConfig", "Error", e);
        }

        // A null trigger makes toJson throw NullPointerException, which the broad catch logs, so
        // that trigger's key is omitted; the same holds for each feature below.
        try {
            sensor.put(TriggerType.trigger_0.toString(), getTrigger0().toJson());
        } catch (Exception e) {
            Log.e("SensorConfig", "Error", e);
        }

        try {
            sensor.put(TriggerType.trigger_1.toString(), getTrigger1().toJson());
        } catch (Exception e) {
            Log.e("SensorConfig", "Error", e);
        }


        try {
            sensor.put(TriggerType.trigger_video.toString(), getTriggerVideo().toJson());
        } catch (Exception e) {
            Log.e("SensorConfig", "Error", e);
        }

        try {
            sensor.put(TriggerType.trigger_audio.toString(), getTriggerAudio().toJson());
        } catch (Exception e) {
            Log.e("SensorConfig", "Error", e);
        }

        try {
            sensor.put("wireless", getWireless().toJson());
        } catch (Exception e) {
            Log.e("SensorConfig", "Error", e);
        }

        return sensor.toString();
    }

    private int idleTime;

    private String sleepMode;

    /**
     * Starts with capacity 16, the number of TimerId constants; the list still grows past that.
     */
    private ArrayList<Timer> timers = new ArrayList<Timer>(16);

    private TriggerFeature trigger0;

    private TriggerFeature trigger1;

    private TriggerFeature triggerVideo;

    private TriggerFeature triggerAudio;

    private WirelessFeature wireless;

}
