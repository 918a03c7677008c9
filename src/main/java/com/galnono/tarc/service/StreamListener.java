/*
 * Receives media stream JSON objects as they are added or removed.
 */
package com.galnono.tarc.service;

import org.json.JSONObject;

public interface StreamListener {

	void onStreamAdded(JSONObject mediaStreams);
	void onStreamRemoved(JSONObject mediaStreams);
	
}
