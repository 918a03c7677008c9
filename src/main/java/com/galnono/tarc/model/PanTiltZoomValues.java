/*
 * Stores one device's pan, tilt and zoom positions and their allowed ranges. It fills them from a
 * map of raw JSON responses keyed by resource path. The controller passes this object into the
 * API's PTZ info request together with the same four paths that applyResponses switches on. Limits
 * start at the static defaults and change only when a schema response parses, while positions stay
 * null until a position response parses.
 */
package com.galnono.tarc.model;

import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PanTiltZoomValues {

	private static final String TAG = PanTiltZoomValues.class.getSimpleName();

	/**
	 * These read the static defaults declared below. Static fields are set before any instance
	 * exists, so a new object starts with pan -170 to 170, tilt -30 to 90 and zoom 1 to 29.
	 */
	private Integer panMin = defaultPanMin;
	private Integer panMax = defaultPanMax;
	private Integer tiltMin = defaultTiltMin;
	private Integer tiltMax = defaultTiltMax;
	private Integer zoomMin = defaultZoomMin;
	private Integer zoomMax = defaultZoomMax;

	private Integer panPosition;
	private Integer tiltPosition;
	private Integer zoomPosition;

	// default limits
	public static Integer defaultPanMin  = -170;
	/**
	 * These are public and mutable. Changing one affects only objects created afterwards, and it
	 * is separate from the controller's own default fields.
	 */
	public static Integer defaultPanMax  = 170;
	public static Integer defaultTiltMin = -30;
	public static Integer defaultTiltMax = 90;
	public static Integer defaultZoomMin = 1;
	public static Integer defaultZoomMax = 29;

	public Integer getPanMin() {
		return panMin;
	}

	public void setPanMin(Integer panMin) {
		this.panMin = panMin;
	}

	/**
	 * Each key is handled on its own, and keys outside the four cases are ignored. A parse failure
	 * is only logged, leaving the fields for that key as they were.
	 */
	public void applyResponses(Map<String, Object> responses) {
		for(String key : responses.keySet()) {
			Object value = responses.get(key);
			if(value == null) {
				continue;
			}
			
			// The JSON text comes from toString, so a value can be a String or any object whose
			// toString yields JSON.
			String stringValue = value.toString();
			switch(key) {
			case "pan_tilt_zoom/pan_tilt":
				try {
					JSONObject jsonObject = new JSONObject(stringValue).getJSONObject("pan_tilt");

					// Both numbers are read before either is stored. If tilt_position is missing,
					// the pan position is also left unchanged.
					Integer panPosition = jsonObject.getInt("pan_position");
					Integer tiltPosition = jsonObject.getInt("tilt_position");

					setPanPosition(panPosition);
					setTiltPosition(tiltPosition);
				} catch (JSONException e) {
					Log.e(TAG, "Error: " + e);
				}
				break;
				
			case "pan_tilt_zoom/zoom":	
				try {
					// Expects {"zoom": N} at the top level, with no wrapping object.
					JSONObject jsonObject1 = new JSONObject(stringValue);
					Integer zoomPosition = jsonObject1.getInt("zoom");
					setZoomPosition(zoomPosition);
				} catch(JSONException e) {
					Log.e(TAG, "Error: " + e);
				}
				break;
				
			case "schema/pan_tilt_zoom/pan_tilt.json":
				try {
					// Expects
					// {"pan_tilt":{"properties":{"pan_position":{"minimum":-170,"maximum":170},"tilt_position":{"minimum":-30,"maximum":90}}}}.
					JSONObject jsonObject1 = new JSONObject(stringValue).getJSONObject("pan_tilt").getJSONObject("properties");

					JSONObject jsonObject2 = jsonObject1.getJSONObject("pan_position");
					setPanMin(jsonObject2.getInt("minimum"));
					setPanMax(jsonObject2.getInt("maximum"));

					// If the tilt entry fails, the pan limits set just above are kept.
					jsonObject2 = jsonObject1.getJSONObject("tilt_position");
					setTiltMin(jsonObject2.getInt("minimum"));
					setTiltMax(jsonObject2.getInt("maximum"));
				} catch (JSONException e) {
					Log.e(TAG, "Error: " + e);
				}
				break;
				
			case "schema/pan_tilt_zoom/zoom.json":					
				try {
					// The zoom schema has no "properties" level. Minimum and maximum sit directly
					// under "zoom".
					JSONObject jsonObject1 = new JSONObject(stringValue).getJSONObject("zoom");

					setZoomMin(jsonObject1.getInt("minimum"));
					setZoomMax(jsonObject1.getInt("maximum"));
				} catch (JSONException e) {
					Log.e(TAG, "Error: " + e);
				}	
				break;
			}
		}
	}
	public Integer getPanMax() {
		return panMax;
	}

	public void setPanMax(Integer panMax) {
		this.panMax = panMax;
	}


	/**
	 * @return the panPosition
	 */
	public Integer getPanPosition() {
		return panPosition;
	}

	/**
	 * @param panPosition the panPosition to set
	 */
	public void setPanPosition(Integer panPosition) {
		this.panPosition = panPosition;
	}
	public Integer getTiltMin() {
		return tiltMin;
	}

	public void setTiltMin(Integer tiltMin){
		this.tiltMin = tiltMin;
	}

	/**
	 * @return the tiltMax
	 */
	public Integer getTiltMax() {
		return tiltMax;
	}

	/**
	 * @param tiltMax the tiltMax to set
	 */
	public void setTiltMax(Integer tiltMax) {
		this.tiltMax = tiltMax;
	}

	/**
	 * @return the tiltPosition
	 */
	public Integer getTiltPosition() {
		return tiltPosition;
	}

	/**
	 * @param tiltPosition the tiltPosition to set
	 */
	public void setTiltPosition(Integer tiltPosition) {
		this.tiltPosition = tiltPosition;
	}

	/**
	 * @return the zoomMin
	 */
	public Integer getZoomMin() {
		return zoomMin;
	}

	/**
	 * @param zoomMin the zoomMin to set
	 */
	public void setZoomMin(Integer zoomMin) {
		this.zoomMin = zoomMin;
	}

	/**
	 * @return the zoomMax
	 */
	public Integer getZoomMax() {
		return zoomMax;
	}

	/**
	 * @param zoomMax the zoomMax to set
	 */
	public void setZoomMax(Integer zoomMax) {
		this.zoomMax = zoomMax;
	}

	/**
	 * @return the zoomPosition
	 */
	public Integer getZoomPosition() {
		return zoomPosition;
	}

	/**
	 * @param zoomPosition the zoomPosition to set
	 */
	public void setZoomPosition(Integer zoomPosition) {
		this.zoomPosition = zoomPosition;
	}

}
