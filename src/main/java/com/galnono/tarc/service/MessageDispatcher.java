/*
 * Parses each text frame from the Bayeux WebSocket as a JSON array and handles every element in
 * turn. Elements with a "successful" field are meta replies: a successful handshake or connect
 * moves the session forward, a successful subscribe reports 200 and starts the heartbeat, and any
 * failure reports 0. Every element then refreshes lastMessageTime and is routed by its channel to
 * the matching BayeuxClient method.
 */
package com.galnono.tarc.service;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.koushikdutta.async.http.WebSocket;

class MessageDispatcher implements WebSocket.StringCallback {

	MessageDispatcher(BayeuxClient client) {
		this.client = client;
	}

	@Override
	public void onStringAvailable(String message) {
		try {
			JSONArray array = new JSONArray(message);
			// A message may hold a batch; each element is handled in turn
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				String channel = object.getString("channel");
				// isNull is true both when the field is absent and when it is JSON null, so
				// ordinary data messages skip this block.
				if (!object.isNull("successful")) {
					if (object.getBoolean("successful")) {
						if (channel.equalsIgnoreCase("/meta/handshake")) {
							client.handleHandshakeResponse(object);
						} else if (channel.equalsIgnoreCase("/meta/connect")) {
							client.handleConnectResponse(object);
						} else if (channel.equalsIgnoreCase("/meta/subscribe")) {

							Log.d("TARC-SocketClientSrv",
									"Channels Subscribed Successfully");
							if (client.statusListener != null)
								client.statusListener.onStatusChanged(200);
							// Each successful subscribe reply posts the heartbeat task, which from
							// then on reposts itself.
							client.handler.post(client.heartbeatTask);
						}
					} else {
						// A failed reply reports 0 whatever channel it was for, and no session
						// flag is changed.
						if (client.statusListener != null)
							client.statusListener.onStatusChanged(0);
					}
				}
				// Every element counts as traffic, meta replies included, so any server message
				// holds off the heartbeat disconnect.
				client.lastMessageTime = System.currentTimeMillis();

				// Channels are matched case-insensitively. Meta channels match none of these
				// branches and go no further.
				if (channel.equalsIgnoreCase("/pli/node/additions")) {
					client.dispatchNodeAddition(object);
				} else if (channel.equalsIgnoreCase("/pli/node/removals")) {
					client.dispatchNodeRemoval(object);
				} else if (channel.equalsIgnoreCase("/pli/link/additions")) {
					client.dispatchLinkAddition(object);
				} else if (channel.equalsIgnoreCase("/pli/rapid/link/additions")) {
					client.onRapidLinkAddition(object);
				} else if (channel.equalsIgnoreCase("/events/media/stream/start")) {
					client.onMediaStreamStart(object);
				} else if (channel.equalsIgnoreCase("/events/media/stream/stop")) {
					client.onMediaStreamStop(object);
				} else if (channel
						.equalsIgnoreCase("/network/information/data_channel_utilization")) {
					client.dispatchUtilization(object);
				} else if (channel.equalsIgnoreCase("/otar/key_material")) {
					client.dispatchKeyMaterial(object);
				} else if (channel.equalsIgnoreCase("/otar/key_petition_deny")) {
					client.dispatchKeyPetitionDeny(object);
				} else if (channel.equalsIgnoreCase("/raw/change_detect")) {
					client.dispatchChangeDetect(object);
				}
			}
		} catch (JSONException e) {
			// A malformed element, such as one that is not an object or has no channel, stops the
			// rest of the batch; elements before it have already been handled.
			Log.e("TARC-SocketClientSrv", "Error", e);
		}
	}

	final BayeuxClient client;
}
