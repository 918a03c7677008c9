/*
 * Holds the audio part of a media configuration (codec, sample rate, bit rate) and converts it to
 * and from a JSON object keyed codec, sample_rate and bit_rate. MediaConfig creates it with itself
 * as owner, fills it through fromJson and places toJson's output under its "audio" key.
 */
package unnamed;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioConfig {

    public AudioConfig(MediaConfig owner) {
        super();
        this.owner = owner;

    }

    /**
     * Copy constructor used when a MediaConfig is copied; the codec string is duplicated only when
     * present, so a null codec stays null.
     */
    public AudioConfig(MediaConfig owner, AudioConfig o) {
        super();
        this.owner = owner;

        if (o.getCodec() != null)
            this.codec = new String(o.getCodec());
        this.sampleRate = o.getSampleRate();
        this.bitRate = o.getBitRate();
    }

    /**
     * Each key is read in its own try block, so a missing or mistyped key is only logged and that
     * field keeps its current value while the other keys are still read; a null object changes
     * nothing.
     */
    public void fromJson(JSONObject json) {
        if (json != null) {
            try {
                setCodec(json.getString("codec"));
            } catch (JSONException e) {
                Log.e("MediaConfig", "Error", e);
            }

            try {
                setSampleRate(json.getInt("sample_rate"));
            } catch (JSONException e) {
                Log.e("MediaConfig", "Error", e);
            }

            try {
                setBitRate(json.getInt("bit_rate"));
            } catch (JSONException e) {
                Log.e("MediaConfig", "Error", e);
            }
        }
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    /**
     * With a null codec JSONObject.put removes the key, so the output then holds only sample_rate
     * and bit_rate.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("codec", getCodec());
        } catch (JSONException e) {
            Log.e("MediaConfig", "Error", e);
        }

        try {
            json.put("sample_rate", getSampleRate());
        } catch (JSONException e) {
            Log.e("MediaConfig", "Error", e);
        }

        try {
            json.put("bit_rate", getBitRate());
        } catch (JSONException e) {
            Log.e("MediaConfig", "Error", e);
        }

        return json;
    }

    /**
     * The MediaConfig this section belongs to, fixed at construction.
     */
    final MediaConfig owner;

    private String codec;
    private int sampleRate;
    private int bitRate;

}
