/*
 * Holds one report read from JSON: source, destination, duration, priority and start time;
 * ReportCollection sums durations per source.
 */
package com.galnono.tarc.model;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;

public class Report {
	
	@JsonProperty("source_id")
	private String mSourceId = "";
	@JsonProperty("destination_id")
	private String mDestination = "";
	private Date startTime = null;
	@JsonProperty("duration")
	private double mDuration = 0.0;
	@JsonProperty("priority")
	private String mPriority = "";

	public String getSourceId() {
		return mSourceId;
	}

	public double getDuration() {
		return mDuration;
	}
	
	/**
	 * Both accessors map to start_time: JSON supplies milliseconds as a long, which is kept as a
	 * Date.
	 */
	@JsonProperty("start_time")
	public Date getStartTime() {
		return startTime;
	}
	
	@JsonProperty("start_time")
	public void setStartTime(long value) {
		startTime = new Date(value);
	}
	
}
