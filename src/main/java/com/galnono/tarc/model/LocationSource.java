package com.galnono.tarc.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Location source can either be gps or one of the different location estimate methods.
 * Maps a display name and a source code to each source.
 */
public enum LocationSource {

	GPS("GPS", "GPS"),
	NetworkEstimated("Network Estimated", "NetworkEstimated"),
	/**
	 * The code differs from the constant name here, so fromCode("NearestNeighbor") returns null.
	 * Use valueOf for constant names.
	 */
	NearestNeighbor("Nearest Neighbor", "NearestNeighborEstimated"),
	None("None", "None");

	private static final Map<String, LocationSource> BY_DISPLAY_NAME = new HashMap<String, LocationSource>();
	private static final Map<String, LocationSource> BY_CODE = new HashMap<String, LocationSource>();

	static {
		for (LocationSource e : values()) {
			BY_DISPLAY_NAME.put(e.getDisplayName(), e);
			BY_CODE.put(e.getCode(), e);
		}
	}

	private String displayName;
	private String code;

	private LocationSource(String displayName, String code) {
		this.displayName = displayName;
		this.code = code;
	}

	public static LocationSource fromDisplayName(String name) {
		return BY_DISPLAY_NAME.get(name);
	}

	/**
	 * Exact, case-sensitive match on the code. An unknown code gives null.
	 */
	public static LocationSource fromCode(String code) {
		return BY_CODE.get(code);
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getCode() {
		return code;
	}

}
