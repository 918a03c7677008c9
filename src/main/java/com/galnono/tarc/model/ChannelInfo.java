/*
 * Holds a channel index and source id read from JSON; start_time arrives as milliseconds in a long
 * and is kept as a Date, for which no getter exists.
 */
package com.galnono.tarc.model;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;

public class ChannelInfo {
	
	@JsonProperty("source_id")
	private String mSourceId = null;
	@JsonProperty("index")
	private int mChannelId = 0;
	private Date startTime = null;
	
	public ChannelInfo(){
	}
	
	public ChannelInfo(int channelId) {
		mChannelId = channelId;
	}
	
	public String getSourceId() {
		return mSourceId;
	}
	
	public int getChannelId() {
		return mChannelId;
	}
	
	@JsonProperty("start_time")
	public void setStartTime(long value) {
		startTime = new Date(value);
	}
}
