/*
 * Holds one announced media stream. fromJson fills the fields from a Bayeux message, and the
 * getters serve them for listing and playback. getUrl joins the stored path to the host passed in,
 * which is why fromJson strips the path's leading slashes.
 */
package com.galnono.tarc.model;

import org.json.JSONObject;

/**
 * One media stream a node announced on /events/media/stream/start or stop. fromJson takes the
 * whole Bayeux message and reads its "data" object: source_id, media_type (a DeviceIdType name),
 * media_id, path (RTSP path on the login host), serial_number, name and an optional location.
 */
public class Media {

	private String mSourceId;
	private String mMediaType;
	private String mMediaId;
	private String mPath;
	private int mSerialNumber;
	private String mName;
	private Double mLatitude;
	private Double mLongitude;

	public Media() {
	}

	/**
	 * Missing fields stay null (0 for the serial number); the media id falls back to the type.
	 */
	public void fromJson(JSONObject message) {
		JSONObject data = message.optJSONObject("data");
		// A message without a data object leaves every field as it was.
		if (data == null) {
			return;
		}
		mSourceId = data.optString("source_id", null);
		mMediaType = data.optString("media_type", null);
		// When media_id is absent, the media type read just above is used in its place.
		mMediaId = data.optString("media_id", mMediaType);
		mPath = data.optString("path", "").replaceFirst("^/+", "");
		mSerialNumber = data.optInt("serial_number", 0);
		mName = data.optString("name", "");
		JSONObject location = data.optJSONObject("location");
		// Both coordinates are required; if either is missing, latitude and longitude keep their
		// previous values, which are null on a fresh object.
		if (location != null && location.has("latitude") && location.has("longitude")) {
			mLatitude = location.optDouble("latitude");
			mLongitude = location.optDouble("longitude");
		}
	}

	public String getSourceId() {
		return mSourceId;
	}

	/**
	 * The node that carries the stream is the one that sent it.
	 */
	public String getNodeId() {
		return mSourceId;
	}

	public String getMediaType() {
		return mMediaType;
	}

	public String getMediaId() {
		return mMediaId;
	}

	public String getPath() {
		return mPath;
	}

	public int getSerialNumber() {
		return mSerialNumber;
	}

	public String getName() {
		return mName;
	}

	public String getDisplayName() {
		// An empty name shows just the type; name "Cam" with type "VIDEO" shows "Cam (VIDEO)".
		return mName.isEmpty() ? mMediaType : String.format("%s (%s)", mName, mMediaType);
	}

	public Double getLatitude() {
		return mLatitude;
	}

	public Double getLongitude() {
		return mLongitude;
	}

	/**
	 * The stream is served over RTSP by the host the app logged in to.
	 */
	public String getUrl(String host) {
		return "rtsp://" + host + "/" + mPath;
	}
}
