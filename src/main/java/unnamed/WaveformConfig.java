/*
 * Jackson-mapped waveform configuration. It holds the list of wide-band loads and the default
 * waveform and load names read from JSON, plus an active load that is chosen at runtime.
 */
package unnamed;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class WaveformConfig {

    @JsonProperty("wb_loads")
    private ArrayList<WideBandLoadEntry> mWideBands = new ArrayList<>();

    @JsonProperty("default_waveform")
    private String mDefWaveform;

    @JsonProperty("default_wb_load")
    private String mDefWideBandLoad;

    /**
     * Excluded from JSON in both directions; it is set only through setActiveLoad.
     */
    @JsonIgnore
    private WideBandLoadEntry mActiveLoad;

    public ArrayList<WideBandLoadEntry> getWideBands(){
        return mWideBands;
    }

    public void setActiveLoad(WideBandLoadEntry activeLoad){
        mActiveLoad = activeLoad;
    }
    public String getDefaultWaveform(){
        return mDefWaveform;
    }

    public String getDefaultWideBandLoad(){
        return mDefWideBandLoad;
    }

    public WideBandLoadEntry getActiveLoad(){
        return mActiveLoad;
    }
}
