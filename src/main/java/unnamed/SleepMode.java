/*
 * Sleep modes a sensor can use; toString returns the constant's own name, which SensorConfig
 * stores and writes as sleep_mode.
 */
package unnamed;

public enum SleepMode {

    always_on("always_on"),
    wake_on_trigger("wake_on_trigger"),
    wake_on_wireless("wake_on_wireless"),
    wake_on_wireless_pli("wake_on_wireless_pli");

    private final String value;

    SleepMode(String val) {
        value = val;
    }

    @Override
    public String toString() {
        return value;
    }

}
