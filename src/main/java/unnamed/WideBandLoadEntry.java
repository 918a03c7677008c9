/*
 * Wraps the "tsm_load" JSON object as a WideBandLoad. The field starts with an empty load, so
 * getWideBand does not return null when the key is missing.
 */
package unnamed;

import org.codehaus.jackson.annotate.JsonProperty;

public class WideBandLoadEntry {

    @JsonProperty("tsm_load")
    private WideBandLoad mWideBand = new WideBandLoad();

    public WideBandLoad getWideBand(){
        return mWideBand;
    }

}
