/*
 * Models one media stream's configuration (id, type, duration, trigger names and optional audio,
 * video and network sections) and moves it between JSON and objects. fromJson reads a wrapper
 * object keyed by either audio_video_id0 or video_id0 and builds AudioConfig, VideoConfig and
 * NetworkConfig children that point back to this instance as owner. toString does the reverse,
 * nesting every field under a key taken from mediaId. Every key is handled in its own try block,
 * so one bad or missing key is logged and skipped without stopping the rest.
 */
package unnamed;

import android.util.Log;

import com.galnono.tarc.model.Constants;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaConfig {

    /**
     * Besides identifying the stream, supplies the outer key of the JSON that toString builds.
     */
    private DeviceIdType mediaId;
    private String type;
    private String duration;
    private NetworkConfig network;
    private VideoConfig video;
    private AudioConfig audio;
    /**
     * Trigger names in insertion order; starts non-null, so isEmpty and toString can use it
     * directly.
     */
    private ArrayList<String> triggers = new ArrayList<String>();

    private static final String TAG = "MediaConfig";

    public MediaConfig() {
        super();
    }

    /**
     * Strings are duplicated when non-null and each child section is rebuilt with this new
     * instance as owner, so the copy's children point at the copy, not the source; mediaId is an
     * enum constant and is shared.
     */
    public MediaConfig(MediaConfig o) {
        super();

        this.mediaId = o.getMediaId();

        if (o.getType() != null)
            this.type = new String(o.getType());

        if (o.getDuration() != null)
            this.duration = new String(o.getDuration());

        if (o.getVideo() != null)
            this.video = new VideoConfig(this, o.getVideo());

        if (o.getAudio() != null)
            this.audio = new AudioConfig(this, o.getAudio());

        if (o.getNetwork() != null)
            this.network = new NetworkConfig(this, o.getNetwork());

        ArrayList<String> triggersCopy = new ArrayList<String>(o.getTriggers());
        for (String t : triggersCopy) {
            triggers.add(new String(t));
        }

        triggers = new ArrayList<String>(o.getTriggers());
    }

    public void fromJson(JSONObject json) {
        if (json != null) {
            // Stays null when neither wrapper key is present, in which case nothing below runs and
            // the object is unchanged.
            JSONObject jsonNode = null;

            // There can be two types of objects
            // audio_video_id0 or video_id0
            if (json.has(DeviceIdType.audio_video_id0.toString())) {
                // audio_video_id0 is checked first, so when both keys exist the video_id0 object
                // is ignored.
                try {
                    jsonNode = json.getJSONObject(DeviceIdType.audio_video_id0.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "Error", e);
                }
            } else if (json.has(DeviceIdType.video_id0.toString())) {
                try {
                    jsonNode = json.getJSONObject(DeviceIdType.video_id0.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "Error", e);
                }
            }

            if (jsonNode != null) {
                try {
                    setId(jsonNode.getString("id"));
                } catch (JSONException e) {
                    Log.e(TAG, "Error", e);
                }

                try {
                    setDuration(jsonNode.getString("duration"));
                } catch (JSONException e) {
                    Log.e(TAG, "Error", e);
                }

                try {
                    setType(jsonNode.getString("type"));
                } catch (JSONException e) {
                    Log.e(TAG, "Error", e);
                }

                // A section is built only when its key holds an object; getJSONObject throws for a
                // missing key, which is logged and leaves the section already set in place.
                try {
                    JSONObject data = null;
                    data = jsonNode.getJSONObject("audio");
                    if (data != null) {
                        AudioConfig audio = new AudioConfig(this);
                        audio.fromJson(data);
                        setAudio(audio);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error", e);
                }

                try {
                    JSONObject data = null;
                    data = jsonNode.getJSONObject("video");
                    if (data != null) {
                        VideoConfig video = new VideoConfig(this);
                        video.fromJson(data);
                        setVideo(video);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error", e);
                }

                try {
                    JSONObject data = null;
                    data = jsonNode.getJSONObject("network");
                    if (data != null) {
                        NetworkConfig network = new NetworkConfig(this);
                        network.fromJson(data);
                        setNetwork(network);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error", e);
                }

                // Triggers are appended, not replaced: a list holding "a" that reads ["b","c"]
                // ends as a, b, c; clearTriggers empties it beforehand when a fresh list is
                // wanted.
                try {
                    JSONArray data = null;
                    data = jsonNode.getJSONArray("triggers");
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++)
                            triggers.add(data.getString(i));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error", e);
                }

            }
        }
    }

    public void setId(String id) {

    }

    /**
     * True only when no field has been set and the trigger list is empty; toString uses it to
     * return "{}" at once.
     */
    protected boolean isEmpty() {
        return mediaId == null
                && type == null
                && duration == null
                && video == null
                && audio == null
                && network == null
                && triggers.size() == 0;
    }

    public DeviceIdType getMediaId() {
        return mediaId;
    }

    public void setMediaId(DeviceIdType mediaId) {
        this.mediaId = mediaId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDuration() {
        return duration;
    }

    public void addTrigger(String triggerName) {
        this.triggers.add(triggerName);
    }

    public VideoConfig getVideo() {
        return video;
    }

    public NetworkConfig getNetwork() {
        return network;
    }

    public AudioConfig getAudio() {
        return audio;
    }

    /**
     * Returns a section already bound to this owner but does not attach it; setNetwork or setVideo
     * still has to be called for it to be serialised.
     */
    public NetworkConfig newNetwork() {
        return new NetworkConfig(this);
    }

    public VideoConfig newVideo() {
        return new VideoConfig(this);
    }

    public ArrayList<String> getTriggers() {
        return triggers;
    }

    public void setVideo(VideoConfig video) {
        this.video = video;
    }

    public void setNetwork(NetworkConfig network) {
        this.network = network;
    }

    public void setAudio(AudioConfig audio) {
        this.audio = audio;
    }

    public void clearTriggers() {
        this.triggers.clear();
    }

    @Override
    public String toString() {
        // Outer object; it ends up holding a single entry keyed by the media id when serialisation
        // succeeds.
        JSONObject config = new JSONObject();

        if (isEmpty())
            return config.toString();

        JSONObject iomedia = new JSONObject();

        try {
            // A null mediaId makes toString() throw here; the exception is logged and the id key
            // is left out.
            iomedia.put("id", getMediaId().toString());
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }

        try {
            iomedia.put("type", getType());
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }

        JSONArray triggers = new JSONArray();
        for (String trigger : getTriggers()) {
            triggers.put(trigger);
        }
        try {
            iomedia.put("triggers", triggers);
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }

        // Null sections are skipped, so absent audio, video or network keys simply do not appear.
        if (getAudio() != null) {
            try {
                iomedia.put("audio", getAudio().toJson());
            } catch (Exception e) {
                Log.e(TAG, "Error", e);
            }
        }

        if (getVideo() != null) {
            try {
                iomedia.put("video", getVideo().toJson());
            } catch (Exception e) {
                Log.e(TAG, "Error", e);
            }
        }

        if (getNetwork() != null) {
            try {
                iomedia.put("network", getNetwork().toJson());
            } catch (Exception e) {
                Log.e(TAG, "Error", e);
            }
        }

        // Duration is written as a number: "30" becomes BigDecimal 30. A non-numeric string such
        // as "abc" raises NumberFormatException and the value of Constants.UNSIGNED_LONG_RANGE is
        // written instead; a null duration throws a different exception, caught by the outer
        // block, and no duration key is written.
        try {
            // calculate duration
            try {
                iomedia.put("duration", new BigDecimal(getDuration()));
            } catch (NumberFormatException e) {
                Log.e(TAG, "Error", e);
                iomedia.put("duration", new BigDecimal(Constants.UNSIGNED_LONG_RANGE.doubleValue()));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }

        try {
            // With a null mediaId this put throws as well, so the returned string is "{}" even
            // though the inner object was built.
            config.put(getMediaId().toString(), iomedia);
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }

        return config.toString();
    }

}
