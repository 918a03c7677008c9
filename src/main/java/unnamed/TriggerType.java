/*
 * Lists the trigger kinds. Each constant's string matches its name, which TriggerFeature compares
 * against when deciding whether to write a threshold.
 */
package unnamed;

public enum TriggerType {
	trigger_0("trigger_0"),
	trigger_1("trigger_1"),
	trigger_audio("trigger_audio"),
	trigger_video("trigger_video");

	private final String value;

	private TriggerType(String value) {
		this.value = value;
	}

	@Override
        public String toString() {
            return value;
        }
};
