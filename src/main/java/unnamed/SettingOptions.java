/*
 * Jackson data holder whose annotated private fields receive the option_display, option_values and
 * settingUrl keys; only the display list and URL have getters.
 */
package unnamed;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class SettingOptions {

    @JsonProperty("option_display")
    private ArrayList<String> mOptionDisplay = new ArrayList<String>();

    @JsonProperty("option_values")
    private ArrayList<String> mOptionValues = new ArrayList<String>();

    @JsonProperty("settingUrl")
    private String mSettingUrl;

    public String getSettingUrl() {
        return mSettingUrl;
    }

    public ArrayList<String> getOptionDisplay() {
        return mOptionDisplay;
    }
}
