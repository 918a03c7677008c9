/*
 * Holds the video section of a media configuration: codec, capture size, frame rate, bit rate,
 * update interval, quality, orientation and PTZ support. MediaConfig creates it with itself as
 * owner, loads it through fromJson from the object under "video" and writes toJson's result back
 * under that key. Which rate fields toJson writes depends on the codec, so the codec also decides
 * which other values reach the output.
 */
package unnamed;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoConfig {

    public VideoConfig(MediaConfig owner) {
        super();
        this.owner = owner;

    }

    /**
     * Strings are duplicated only when non-null and primitives are copied by value; ptzSupported
     * is read straight from the source's field.
     */
    public VideoConfig(MediaConfig owner, VideoConfig o) {
        super();
        this.owner = owner;

        if (o.getCodec() != null)
            this.codec = new String(o.getCodec());
        if (o.getCaptureSize() != null)
            this.captureSize = new String(o.getCaptureSize());
        this.frameRate = o.getFrameRate();
        this.bitRate = o.getBitRate();
        if (o.getUpdateInterval() != null)
            this.updateInterval = new String(o.getUpdateInterval());
        if (o.getQuality() != null)
            this.quality = new String(o.getQuality());
        this.orientation = o.getOrientation();
        this.ptzSupported = o.ptzSupported;
    }

    /**
     * All eight keys are read whatever the codec, each in its own try block, so a missing key is
     * logged and its field keeps its current value; a null object leaves everything unchanged.
     */
    public void fromJson(JSONObject json) {
        if (json != null) {
            try {
                setCodec(json.getString("codec"));
            } catch (JSONException e) {
                Log.e("MediaConfig", "Error", e);
            }
        }

        if (json != null) {
            try {
                setCaptureSize(json.getString("capture_size"));
            } catch (JSONException e) {
                Log.e("MediaConfig", "Error", e);
            }
        }

        if (json != null) {
            try {
                setQuality(json.getString("quality"));
            } catch (JSONException e) {
                Log.e("MediaConfig", "Error", e);
            }
        }

        if (json != null) {
            try {
                setUpdateInterval(json.getString("update_interval"));
            } catch (JSONException e) {
                Log.e("MediaConfig", "Error", e);
            }
        }

        if (json != null) {
            try {
                setFrameRate(json.getInt("frame_rate"));
            } catch (JSONException e) {
                Log.e("MediaConfig", "Error", e);
            }
        }

        if (json != null) {
            try {
                setBitRate(json.getInt("bit_rate"));
            } catch (JSONException e) {
                Log.e("MediaConfig", "Error", e);
            }
        }

        if (json != null) {
            try {
                setOrientation(json.getInt("orientation"));
            } catch (JSONException e) {
                Log.e("MediaConfig", "Error", e);
            }
        }

        if (json != null) {
            try {
                setPtzSupported(json.getBoolean("ptz_supported"));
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

    public String getCaptureSize() {
        return captureSize;
    }

    public void setCaptureSize(String captureSize) {
        this.captureSize = captureSize;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public String getUpdateInterval() {
        return updateInterval;
    }

    public void setUpdateInterval(String updateInterval) {
        this.updateInterval = updateInterval;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean isPtzSupported() {
        return ptzSupported;
    }

    public void setPtzSupported(boolean ptzSupported) {
        this.ptzSupported = ptzSupported;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            // A null codec or capture size is dropped by JSONObject.put, so those keys disappear
            // rather than appearing as null.
            json.put("codec", getCodec());
        } catch (JSONException e) {
            Log.e("MediaConfig", "Error", e);
        }

        try {
            json.put("capture_size", getCaptureSize());
        } catch (JSONException e) {
            Log.e("MediaConfig", "Error", e);
        }

        // Exact, case-sensitive match: codec "M-JPEG" writes quality and update_interval and omits
        // frame_rate and bit_rate; any other codec, including null or "m-jpeg", writes frame_rate
        // and bit_rate instead. The pair not chosen is absent from the output.
        if ("M-JPEG".equals(getCodec())) {
            try {
                json.put("quality", getQuality());
            } catch (JSONException e) {
                Log.e("MediaConfig", "Error", e);
            }
            try {
                json.put("update_interval", getUpdateInterval());
            } catch (JSONException e) {
                Log.e("MediaConfig", "Error", e);
            }
        } else {
            try {
                json.put("frame_rate", getFrameRate());
            } catch (JSONException e) {
                Log.e("MediaConfig", "Error", e);
            }
            try {
                json.put("bit_rate", getBitRate());
            } catch (JSONException e) {
                Log.e("MediaConfig", "Error", e);
            }
        }
        // orientation and ptz_supported are written for every codec.
        try {
            json.put("orientation", getOrientation());
        } catch (JSONException e) {
            Log.e("MediaConfig", "Error", e);
        }

        try {
            json.put("ptz_supported", isPtzSupported());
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

    private String captureSize;

    private int frameRate;

    private int bitRate;

    private String updateInterval;

    private String quality;

    /**
     * Integer as read from "orientation"; the code places no range on it.
     */
    private int orientation;

    private boolean ptzSupported;



}
