/*
 * Data holder for one voice channel: name, type and time to live. Jackson fills its private fields
 * through the @JsonProperty keys, and only getters are exposed.
 */
package unnamed;

import org.codehaus.jackson.annotate.JsonProperty;

public class VoiceChannel {

    @JsonProperty("name")
    private String mName;

    @JsonProperty("type")
    private String mType;

    @JsonProperty("time_to_live")
    private int mTTL;

    public String getName(){
        return mName;
    }

    public String getType(){
        return mType;
    }

    public int getTimeToLive(){
        return mTTL;
    }
}
