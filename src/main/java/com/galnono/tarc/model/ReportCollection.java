/*
 * Holds the data channel count and the report list read from JSON, and totals report durations by
 * source id.
 */
package com.galnono.tarc.model;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.annotate.JsonProperty;

public class ReportCollection {

	@JsonProperty("data_channels")
	private int mDataChannels = 0;
	@JsonProperty("reports")
	private ArrayList<Report> mReports = new ArrayList<Report>();
	
	public int getDataChannels() {
		return mDataChannels;
	}
	
	public ArrayList<Report> getReports() {
		return mReports;
	}
	
	/**
	 * Builds a new map on each call, adding durations per source id, e.g. A 2.5, B 1.0, A 3.0
	 * gives A 5.5, B 1.0. A null list gives an empty map; ConcurrentHashMap rejects null keys, so
	 * a null source id throws NullPointerException.
	 */
	public ConcurrentHashMap<String, Double> getDurationBySource() {
		ConcurrentHashMap<String, Double> durationBySource = new ConcurrentHashMap<String, Double>();
		if(mReports != null) {
			for (Report report : mReports) {
				Double sourceDuration = durationBySource.get(report.getSourceId());
				sourceDuration = sourceDuration == null ? report.getDuration() : sourceDuration + report.getDuration();
				durationBySource.put(report.getSourceId(), sourceDuration);
			}
		}
		return durationBySource;
	}
}
