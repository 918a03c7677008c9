/*
 * Lists the supported headset types, each with a readable display name and a lowercase hyphenated
 * code. Two lookup maps, built once when the class loads, turn either string back into its
 * constant.
 */
package com.galnono.tarc.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Headset types, each with a display name and a code.
 */
public enum HeadsetType {

	Dominator("Dominator", "dominator"),
	Earbud("Ear Bud", "ear-bud"),
	h250("H-250", "h-250"),
	HighGain("High Gain", "high-gain"),
	mh180h("MH180H", "mh180h"),
	Peltor("Peltor", "peltor"),
	Powered("Powered", "powered"),
	Silynx("Silynx", "silynx"),
	Sordin("Sordin", "sordin"),
	StandardGain("Standard Gain", "standard-gain"),
	Twowire("Two Wire", "two-wire"),
	Universal("Universal", "universal");

	/**
	 * Both maps are filled by the static block below. Lookups match the whole string exactly,
	 * including case, with no trimming.
	 */
	private static final Map<String, HeadsetType> BY_DISPLAY_NAME = new HashMap<String, HeadsetType>();
	private static final Map<String, HeadsetType> BY_CODE = new HashMap<String, HeadsetType>();

	static {
		for (HeadsetType e : values()) {
			BY_DISPLAY_NAME.put(e.getDisplayName(), e);
			BY_CODE.put(e.getCode(), e);
		}
	}

	private String displayName;
	private String code;

	private HeadsetType(String displayName, String code) {
		this.displayName = displayName;
		this.code = code;
	}

	/**
	 * Returns null for any name not listed. For example, "Ear Bud" gives Earbud, but "ear bud" or
	 * "Earbud" gives null.
	 */
	public static HeadsetType fromDisplayName(String name) {
		return BY_DISPLAY_NAME.get(name);
	}

	/**
	 * Matches only the hyphenated codes. For example, "high-gain" gives HighGain, but "HighGain"
	 * gives null.
	 */
	public static HeadsetType fromCode(String code) {
		return BY_CODE.get(code);
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getCode() {
		return code;
	}
}
