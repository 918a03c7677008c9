/*
 * Jackson-mapped description of one wide-band load: name, center frequency, bandwidth, transmit
 * power, the command network names and voice channels, security key identifiers, the default voice
 * channel and an estimated data rate. It is filled from JSON and read through getters only.
 */
package unnamed;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class WideBandLoad {

    @JsonProperty("name")
    private String mName;

    /**
     * Frequency and bandwidth are longs, so large numeric JSON values that would overflow an int
     * still map.
     */
    @JsonProperty("center_frequency")
    private long mCenterFreq;

    @JsonProperty("bandwidth")
    private long mBandwidth;

    @JsonProperty("transmit_power")
    private String mTransmitPower;

    /**
     * Both lists start empty, so the getters return an empty list rather than null when their keys
     * are absent.
     */
    @JsonProperty("command_network_names")
    private ArrayList<String> mCommandNetworkNames = new ArrayList<>();

    @JsonProperty("voice_channels")
    private ArrayList<VoiceChannel> mVoiceChannels = new ArrayList<>();

    @JsonProperty("comsec_keyset")
    private String mComsecKeyset;

    @JsonProperty("transec_key")
    private String mTransecKey;

    /**
     * Stored as an int as given in the JSON; no check ties it to the entries in mVoiceChannels.
     */
    @JsonProperty("default_voice_channel")
    private int mDefaultVC;

    @JsonProperty("estimated_max_data_rate")
    private String mEstimatedDataRate;

    public long getBandwidth() {
            return mBandwidth;
    }

    public long getCenterFrequency() {
            return mCenterFreq;
    }

    public ArrayList<String> getCommandNetworkNames() {
            return mCommandNetworkNames;
    }

    public String getComsecKeyset() {
            return mComsecKeyset;
    }

    public int getDefaultVoiceChannel() {
            return mDefaultVC;
    }

    public String getEstimatedMaxDataRate() {
            return mEstimatedDataRate;
    }

    public String getName() {
            return mName;
    }

    public String getTransmitPower() {
            return mTransmitPower;
    }

    public ArrayList<VoiceChannel> getVoiceChannels() {
            return mVoiceChannels;
    }
}
