/*
 * Sends one media playback request at a time for a node and media type, and passes the result to
 * an optional listener. fetch() marks the shared RequestState busy before calling the API, and the
 * callback clears it when a response arrives, so calls made while a request is pending do nothing.
 */
package com.galnono.tarc.model;

import com.galnono.tarc.GalnoNoApplication;

import unnamed.ConfigChangeCallback;
import unnamed.DeviceIdType;

public class Fetcher {
	FetchListener listener;
	
	RequestState status = new RequestState(this);
	
	 ConfigChangeCallback callback = new ConfigChangeCallback() {
		@Override
		public void onResponse(int code, String responseBody) {
			// Busy is cleared before the listener check, so even a response with no listener lets
			// the next fetch() go through.
			status.setBusy(false);
			if(listener != null) {
				if(code == 200) {
					listener.onFetchSuccess(nodeId, mediaType, status);
				} else {
					listener.onFetchError(nodeId, mediaType, status, code, responseBody);
				}
			}
		}
	};
	
	String nodeId;
	DeviceIdType mediaType;
	
	public Fetcher(String nodeId, DeviceIdType mediaType) {
		this.nodeId = nodeId;
		this.mediaType = mediaType;
	}
	
	public RequestState getStatus() {
		return status;
	}
	
	public void setListener(FetchListener listener) {
		this.listener = listener;
	}
	
	public void clearListener() {
		this.listener = null;
	}

	public void fetch() {
		if(!status.isBusy()) {
			Node node = GalnoNoApplication.getNode(nodeId);
			// A deleted node gets no request, and busy stays false.
			if(!node.isDeleted()) {
				status.setBusy(true);
				GalnoNoApplication.getApi().setMediaPlayback(node, mediaType, Constants.UNSIGNED_LONG_RANGE.doubleValue(), false, callback);
			}
		}
	}
	
}
