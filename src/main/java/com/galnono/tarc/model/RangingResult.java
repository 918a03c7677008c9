/*
 * Holds one ranging measurement between a source and a destination id as read from JSON, with link
 * and distance quality, range errors and an expected update period; only the distance is exposed.
 */
package com.galnono.tarc.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class RangingResult {
	
	@JsonProperty("source_id")
	private String mSourceId;
	@JsonProperty("destination_id")
	private String mDestinationId;
	@JsonProperty("link_quality")
	private double mLinkQuality;
	@JsonProperty("distance")
	private double mDistance;
	@JsonProperty("distance_quality")
	private double mDistanceQuality;
	@JsonProperty("link_quality_color")
	private String mLinkQualityColor;
	@JsonProperty("range_confidence")
	private int mRangeConfidence;
	@JsonProperty("source_range_error")
	private int mSourceRangeError;
	@JsonProperty("destination_range_error")
	private int mDestinationRangeError;
	@JsonProperty("expected_update_period")
	private int mExpectedUpdatePeriod;
	/**
	 * Age is a string here, unlike the integer age in Position.
	 */
	@JsonProperty("age")
	private String mAge;

	public double getDistance() { return mDistance; }
	
}
