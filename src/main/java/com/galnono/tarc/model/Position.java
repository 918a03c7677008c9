/*
 * Holds one position fix read from JSON. Altitude, heading, speed, climb, latitude and longitude
 * are boxed Doubles so that null can mark a value as unknown, which Node.applyLocation relies on.
 * describeSource turns the source name and whether altitude is known into a display label. The
 * distance from source is set only locally and never read from JSON.
 */
package com.galnono.tarc.model;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class Position {
	
	@JsonProperty("altitude")
	private Double mAltitude;
	@JsonProperty("heading")
	private Double mHeading;
	@JsonProperty("speed")
	private Double mSpeed;
	@JsonProperty("climb")
	private Double mClimb;
	@JsonProperty("source")
	private String mSource;
	@JsonProperty("satellites")
	private int mSatellites;
	@JsonProperty("position_confidence")
	private int mPositionConfidence;
	@JsonProperty("pdop")
	private double mPdop;
	@JsonProperty("hdop")
	private double mHdop;
	@JsonProperty("latitude")
	private Double mLatitude;
	@JsonProperty("longitude")
	private Double mLongitude;
	@JsonProperty("mgrs")
	private String mMGRS; 
	@JsonProperty("age")
	private int mAge;
	
	/**
	 * Excluded from JSON; only setDistanceFromSource changes it.
	 */
	@JsonIgnore
	private double mDistanceFromSource;
	
	public Double getLatitude() { return mLatitude; }
	
	/**
	 * Matches the source string exactly and case-sensitively; a non-null altitude gives 3D, null
	 * gives 2D. longForm picks a longer label only for External GPS, Last Valid GPS and Nearest
	 * Neighbor Estimated; Estimated reads the same either way. E.g. "External GPS" with no
	 * altitude and longForm false gives "Ext. 2D", and an unmatched source gives "None".
	 */
	public String describeSource(boolean longForm) {
		 return (mSource.equals("Internal GPS") && mAltitude != null) ? "3D" :
	            (mSource.equals("Internal GPS") && mAltitude == null) ? "2D" :
	            (mSource.equals("External GPS") && mAltitude != null) ? longForm ? "External GPS 3D" : "Ext. 3D" :
	            (mSource.equals("External GPS") && mAltitude == null) ? longForm ? "External GPS 2D" : "Ext. 2D" :
	            (mSource.equals("User set") && mAltitude != null) ? "User Set 3D" :
	            (mSource.equals("User set") && mAltitude == null) ? "User Set 2D" :
	            (mSource.equals("Last Valid GPS") && mAltitude != null) ? longForm ? "Last Valid GPS 3D" : "Last 3D" :
	            (mSource.equals("Last Valid GPS") && mAltitude == null) ? longForm ? "Last Valid GPS 2D" : "Last 2D" :
	            (mSource.equals("Estimated")) ? longForm ? "Estimated" : "Estimated" :
	        	(mSource.equals("Nearest Neighbor Estimated")) ? longForm ? "Nearest Neighbor Estimated" : "Neighbor Est." :
	            (mSource.equals("Last known")) ? "Last Known" :
	            "None";
	}
	
	public void setDistanceFromSource(double value) {
		mDistanceFromSource = value;
	}
	
	public void setLatitude(Double latitude) {
		this.mLatitude = latitude;
	}
	
	public void setMgrs(String value) {
		mMGRS = value;
	}
	
	public Double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(Double longitude) {
		this.mLongitude = longitude;
	}

	public Double getAltitude() {
		return mAltitude;
	}

	public void setAltitude(Double altitude) {
		this.mAltitude = altitude;
	}

	public String getSource() {
		return mSource;
	}
	
	public void setHeading(Double heading) {
		this.mHeading = heading;
	}
	
	public Double getHeading() {
		return mHeading;
	}

	public void setSpeed(Double speed) {
		this.mSpeed = speed;
	}
	
	public Double getSpeed() {
		return mSpeed;
	}
	
	public void setClimb(Double climb) {
		this.mClimb = climb;
	}
	
	public Double getClimb() {
		return mClimb;
	}
	
	public String getMgrs() {
		return mMGRS;
	}

	public double getDistanceFromSource() {
		return mDistanceFromSource;
	}
	
	
}
