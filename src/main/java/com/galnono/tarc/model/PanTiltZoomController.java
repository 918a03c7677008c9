package com.galnono.tarc.model;

import android.util.Log;

import com.galnono.tarc.GalnoNoApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ErrorCode;
import unnamed.NodeException;
import unnamed.ConfigChangeCallback;
import unnamed.ResultCallback;

/**
 * Issues pan/tilt/zoom requests to one node, looked up by id on every call, and reports results
 * to at most one listener. A request against a deleted node throws NodeException instead of being
 * sent.
 */
public class PanTiltZoomController {

	final String TAG = PanTiltZoomController.class.getSimpleName();
	
	// default limits
	public static Integer defaultPanMin  = -170;
	public static Integer defaultPanMax  = 170;
	public static Integer defaultTiltMin = -30;
	public static Integer defaultTiltMax = 90;
	public static Integer defaultZoomMin = 1;
	public static Integer defaultZoomMax = 29;

	public PanTiltZoomController(String nodeId) {
		super();
		this.nodeId = nodeId;
	}

	/**
	 * Built in a field initializer, so it exists before the constructor stores nodeId. The state
	 * constructor must not need the id.
	 */
	PanTiltZoomState   state    = new PanTiltZoomState(this);
	PanTiltZoomListener listener = null;
	private String nodeId;

	public PanTiltZoomState getState() {
		return state;
	}

	/**
	 * Handle the zoom command by sending the selected value to the node
	 * 
	 * @param zoom
	 *            the zoom position
	 */
	public void setZoom(int zoom) {
		// getNode must return a node for this id. A null here fails with NullPointerException on
		// isDeleted().
		Node nodeToAction = GalnoNoApplication.getNode(nodeId);

		if (!nodeToAction.isDeleted()) {
			// set the zoom position
			String json = String.format("{ \"zoom\" : %d}", zoom);
			// The zoom value is sent as given. Checking it against the state's zoom limits is left
			// to the caller.
			GalnoNoApplication.getApi().zoom(nodeToAction, json,
					setZoomCallback);
		} else {
			String m = String.format("doZoom(%d), failed: Node %s is no longer in network.", 
					zoom, nodeToAction.getStatus().getAlias());
			Log.e(TAG, m);

			NodeException e = new NodeException(ErrorCode.NODE_NO_LONGER_IN_NETWORK);
			e.putDetail("ACTION", "zoom");
			e.putDetail("NAME", nodeToAction.getStatus().getAlias());
			throw e;
		}
	}

	/**
	 * Handle pan/tilt request by sending the selected values to the node via json
	 * message
	 * 
	 * @param pan
	 *            the pan position
	 * @param tilt
	 *            the tilt position
	 */
	public void setPanTilt(int pan, int tilt) {
		Node nodeToAction = GalnoNoApplication.getNode(nodeId);
		if (!nodeToAction.isDeleted()) {
			// create json object to send to node
			String json = String
					.format("{ \"pan_tilt\": { \"pan_position\" : %d, \"tilt_position\" : %d}}",
							pan, tilt);
			GalnoNoApplication.getApi().panTilt(nodeToAction, json,
					setPanTiltCallback);
		} else {
			String m = String.format("doPanTilt(%d, %d), failed: Node %s is no longer in network.", 
					pan, tilt, nodeToAction.getStatus().getAlias());
			Log.e(TAG, m);
			
			NodeException e = new NodeException(ErrorCode.NODE_NO_LONGER_IN_NETWORK);
			e.putDetail("ACTION", "pan/tilt");
			e.putDetail("NAME", nodeToAction.getStatus().getAlias());
			throw e;
		}
	}

	/**
	 * Set the listener used to receive callbacks
	 * 
	 * @param listener
	 */
	public void setListener(PanTiltZoomListener listener) {
		this.listener = listener;
	}

	/**
	 * Clear the listener used to receive callbacks - no further callbacks will
	 * be called
	 */
	public void clearListener() {
		this.listener = null;
	}

	/**
	 * Send a request to send the pan tilt back to its home position
	 */
	public void goHome() {
		// Refused while a pan/tilt is marked busy. The refusal is reported by exception, not
		// skipped silently as in getPanTilt.
		if (!state.isPanTiltBusy()) {
			Node nodeToAction = GalnoNoApplication.getNode(nodeId);

			if (!nodeToAction.isDeleted()) {
				// set the node to the home position
				GalnoNoApplication.getApi().panTilt(nodeToAction, "null", homeCallback);
			} else {
				Log.e(TAG, "doPTZHome() failed, node deleted: " + nodeId);
				NodeException e = new NodeException(ErrorCode.NODE_NO_LONGER_IN_NETWORK);
				e.putDetail("ACTION", "go to PTZ Home");
				e.putDetail("NAME", nodeToAction.getStatus().getAlias());
				throw e;
			}
		} else {
			Log.e(TAG, "doPTZHome() failed, pan tilt is currently in progress.");
				
			NodeException e = new NodeException(ErrorCode.GENERAL_ERROR);
			e.putDetail("ACTION", "go to PTZ home");
			e.putDetail("REASON", "A pan tilt is currently in progress");
			throw e;
		}
	}

	/**
	 * Handle getPanTiltZoom request by calling the API to get each individual
	 * value
	 */
	public void getPanTiltZoom() {
		// get the pan/tilt/zoom positions and their limits
		ArrayList<String> resList = new ArrayList<String>();
		// Each key matches a case in PanTiltZoomValues.applyResponses, and a key without a case
		// there is ignored.
		resList.add("pan_tilt_zoom/pan_tilt");
		resList.add("pan_tilt_zoom/zoom");
		resList.add("schema/pan_tilt_zoom/pan_tilt.json");
		resList.add("schema/pan_tilt_zoom/zoom.json");

		Node nodeToAction = GalnoNoApplication.getNode(nodeId);
		// Fetched values go into the values object current at call time. A later setValues on the
		// state does not redirect this fetch.
		PanTiltZoomValues values = state.getValues();
		
		if (!nodeToAction.isDeleted()) {
			GalnoNoApplication.getApi().requestPtzInfo(resList, values, nodeToAction, allValuesCallback);
		} else {
			Log.e(TAG, String.format("doGetPanTiltZoom() failed, Node %s is no longer in network.",
					nodeToAction.getStatus().getAlias()));
			
			NodeException e = new NodeException(ErrorCode.NODE_NO_LONGER_IN_NETWORK);
			e.putDetail("ACTION", "get pan/tilt/zoom values");
			e.putDetail("NAME", nodeToAction.getStatus().getAlias());
			throw e;	
		}
	}
	
	/**
	 * Called after all values are retrieved. Will fire an event on the listener
	 * if it is set
	 */
	private ResultCallback allValuesCallback = new ResultCallback() {

		@Override
		public void onResult(int responseCode, Map<String, Object> response) {
			// Both busy flags are cleared on every result, success or failure, because this fetch
			// covers pan/tilt and zoom together.
			state.setPanTiltBusy(false);
			state.setZoomBusy(false);

			if (null != PanTiltZoomController.this.listener) {
				// On 200, both change events fire only when pan, tilt and zoom are all stored. If
				// any is null, neither a change event nor an error is sent.
				if (responseCode == 200) {
					// fire both pan/tilt and zoom events when they have come back
					if(state.getPanPosition() != null && 
							state.getTiltPosition() != null &&
							state.getZoomPosition() != null) {
						listener.onPanTiltChanged(state, state.getPanPosition(), state.getTiltPosition());
						listener.onZoomChanged(state, state.getZoomPosition());
					}
				} else {
					// fire error events
					listener.onPanTiltError(responseCode, "Bad PTZ response");
					listener.onZoomError(responseCode, "Bad PTZ response");
				}
			}
		}
	};

	/**
	 * Reports the stored zoom position, as determined by whether or not the
	 * response code is 200
	 */
	private ResultCallback zoomValueCallback = new ResultCallback() {

		@Override
		public void onResult(int responseCode, Map<String, Object> response) {

			state.setZoomBusy(false);
			if (null != listener) {
				if (responseCode == 200) {
					if (state.getZoomPosition() != null) {
						listener.onZoomChanged(state, state.getZoomPosition());
					}
				} else {
					// fire error
					listener.onZoomError(responseCode,"Bad Zoom response");
				}
			}

		}
	};

	/**
	 * Reports the stored pan/tilt position, as determined by whether or not the
	 * response code is 200
	 */
	private ResultCallback panTiltValueCallback = new ResultCallback() {
		@Override
		public void onResult(int responseCode, Map<String, Object> response) {
			state.setPanTiltBusy(false);
			if (null != listener) {
				if (responseCode == 200) {
					if (state.getTiltPosition() != null
							&& state.getZoomPosition() != null) {
						listener.onPanTiltChanged(state, state.getPanPosition(), state.getTiltPosition());
					}
				} else {
					// fire error
					listener.onPanTiltError(responseCode, "Bad Pan-Tilt response");
				}
			}
		}
	};

	ConfigChangeCallback homeCallback = new ConfigChangeCallback() {
		
		@Override
		public void onResponse(int responseCode, String body) {
			state.setPanTiltBusy(false);

			if (null != listener) {
				// With no listener set, the success path skips the follow-up position query, so
				// the state is not refreshed.
				if (responseCode == 200) {
					// After resetting the pan/tilt we need to query for the actual position
					getPanTilt();
				} else {
					// fire error
					listener.onPanTiltError(responseCode,  body);
				}
			}
		}
	};

	ConfigChangeCallback setPanTiltCallback = new ConfigChangeCallback() {		
		@Override
		public void onResponse(int responseCode, String body) {
			state.setPanTiltBusy(false);
			if (null != listener) {
				// Success reports null positions. Listeners must accept null and call getPanTilt
				// for the actual values.
				if (responseCode == 200) {
					// fire a pan/tilt event without positions
					listener.onPanTiltChanged(state, null,null);
				} else {
					// fire a pan/tilt error
					listener.onPanTiltError(responseCode, body);
				}
			}
		}
	};
	
	ConfigChangeCallback getPanTiltCallback = new ConfigChangeCallback() {
		
		@Override
		public void onResponse(int responseCode, String body) {
			// update the busy value
			state.setPanTiltBusy(false); 
			
			if(null != listener) {
				if(responseCode == 200) {
					// the response is a json object of the form {"pan_tilt": {"pan_position": N, "tilt_position": N}}
					try {
						JSONObject jsonObject1 = new JSONObject(body).getJSONObject("pan_tilt");
						
						Integer panPosition  = jsonObject1.getInt("pan_position");
						Integer tiltPosition = jsonObject1.getInt("tilt_position");
						
						// Positions are stored only inside the listener check, so without a
						// listener the state keeps its old values.
						state.setPanPosition(panPosition);
						state.setTiltPosition(tiltPosition);
						listener.onPanTiltChanged(state, panPosition, tiltPosition);

					} catch (JSONException e) {
						Log.e(TAG, "Error", e);
						// A malformed body is reported as a pan/tilt error carrying the 200 code
						// and the raw body.
						listener.onPanTiltError(responseCode, body);
					}				
				} else {
					listener.onPanTiltError(responseCode, body);
				}
			}			
		}
	};
	
	ConfigChangeCallback setZoomCallback = new ConfigChangeCallback() {
		@Override
		public void onResponse(int responseCode, String body) {
			state.setZoomBusy(false);
			if (null != listener) {
				if(responseCode == 200) {
					// As with pan/tilt, a successful set reports a null zoom.
					listener.onZoomChanged(state, null);
				} else {
					listener.onZoomError(responseCode, body);
				}
			}
		}
	};
	
	ConfigChangeCallback getZoomCallback = new ConfigChangeCallback() {
		
		@Override
		public void onResponse(int responseCode, String body) {
			state.setZoomBusy(false);
			if (null != listener) {
				if(responseCode == 200) {
					try {
						// Expected body is {"zoom": N}. A parse failure is only logged, and the
						// listener hears nothing.
						JSONObject jsonObject1 = new JSONObject(body);
						Integer zoomPosition = jsonObject1.getInt("zoom");
						state.setZoomPosition(zoomPosition);
						listener.onZoomChanged(state, zoomPosition);
					} catch(JSONException e) {
						Log.e(TAG, "Error", e);
					}
				} else {
					listener.onZoomError(responseCode, body);
				}
			}
		}
	};
	
	/**
	 * Does nothing while a pan/tilt is busy. Unlike goHome it neither throws nor notifies.
	 */
	public void getPanTilt() {
		if(!state.isPanTiltBusy()) {
		
			Node nodeToAction = GalnoNoApplication.getNode(nodeId);
			if(!nodeToAction.isDeleted()) {
				GalnoNoApplication.getApi().getPanTilt(nodeToAction, getPanTiltCallback);
			} else {
				String m = String.format("doGetPanTilt() failed: Node %s is no longer in network.", nodeToAction.getStatus().getAlias());
				Log.e(TAG, m);
				
				NodeException e = new NodeException(ErrorCode.NODE_NO_LONGER_IN_NETWORK);
				e.putDetail("ACTION", " get pan/tilt value");
				e.putDetail("NAME", nodeToAction.getStatus().getAlias());
				throw e;			
			}
		}		
	}

}
