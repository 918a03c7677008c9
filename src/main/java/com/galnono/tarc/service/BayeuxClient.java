/*
 * Keeps a Bayeux session over a secure WebSocket and passes server pushes to listeners that
 * callers register. connect() asks the shared AsyncHttpClient to open the socket.
 * SocketOpenCallback stores the socket, attaches MessageDispatcher and sends the handshake. When
 * the handshake reply comes back, the client id is stored and connect and subscribe are sent. A
 * successful subscribe reply starts HeartbeatTask on the handler, and data channels come back
 * through the dispatch methods. When the socket closes, the socket and all flags are cleared, the
 * heartbeat is cancelled and the status listener receives -2.
 */
package com.galnono.tarc.service;

import android.os.Handler;
import android.util.Log;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpClient.WebSocketConnectCallback;
import com.koushikdutta.async.http.WebSocket;

/**
 * Bayeux protocol client
 */
public class BayeuxClient {
	private static final TrustManager[] trustManagers = {new TrustAllManager()};
	public BayeuxClient(String host, SSLContext sslContext)
	{
	    url = "wss://" + host + ":9900/bayeux/websocket";
	    
		// These settings go on the process-wide default instance, and connect() opens its socket
		// from that same instance.
		AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
		client.getSSLSocketMiddleware().setTrustManagers(trustManagers);
		client.getSSLSocketMiddleware().setHostnameVerifier(hostnameVerifier);
		client.getSSLSocketMiddleware().setSSLContext(sslContext);
	}

	
	/**
	 * Publishes data on the given channel, if the socket is open.
	 * @param channel
	 * @param data
	 */
	public void publish(String channel, JSONObject data) {
		// While no socket is stored (before open, or after close), the message is dropped without
		// notice.
		if (socket != null) {
			JSONArray array = new JSONArray();
			// Every outgoing message is sent as a one-element batch array, and each publish gets a
			// fresh random UUID as its id.
			JSONObject object = new JSONObject();
			try {
				object.put("channel", channel);
				// clientId is only set by handleHandshakeResponse, so publish is meant to follow a
				// completed handshake, which isConnected reports.
				object.put("clientId", clientId);
				object.put("data", data);
				object.put("id", UUID.randomUUID().toString());
			}
			catch (JSONException e) {
				// A failed put is only logged, and the object is still wrapped and sent below.
				Log.e("TARC-SocketClientSrv", "Error", e);
			}
			array.put(object);
			socket.send(array.toString());
			Log.i("Send Websocket: ", array.toString() );
		}
	}
	
	/**
	 * Sent first after the socket opens; it carries no clientId because the server assigns one in
	 * its reply, and websocket is the only connection type offered.
	 */
	private void sendHandshake (WebSocket socket) {
		if (socket != null) {
			JSONArray array = new JSONArray();
			JSONObject object = new JSONObject();
			try {
				object.put("channel", "/meta/handshake");
				object.put("version", "1.0");
				List<String> types = new ArrayList<String>();
				types.add("websocket");
				object.put("supportedConnectionTypes", new JSONArray(types));
			}
			catch (JSONException e) {
				Log.e("TARC-SocketClientSrv", "Error", e);
			}
			array.put(object);
			socket.send(array.toString());
		}
	}


	/**
	 * MessageDispatcher calls this for a successful /meta/handshake reply.
	 */
	void handleHandshakeResponse (JSONObject message) {
		try {
			// If the reply has no clientId, the exception skips connect and subscribe, but the
			// flags below are still set.
			clientId = message.getString("clientId");
			// Connect goes out before subscribe, and both use the socket field stored by
			// SocketOpenCallback.
			sendConnect(socket);
			sendSubscribe(socket);
		} 
		catch (JSONException e) {
			Log.e("TARC-SocketClientSrv", "Error", e);
		}
		
		handshakeDone.set(true);
		Log.i("TARC-SocketClientSrv", "Handshake Initialized" );
		// isConnected turns true here, before any /meta/connect reply has arrived.
		bayeuxConnected.set(true);
		Log.i("TARC-SocketClientSrv", "Bayeux Connected");
	}

	private void sendConnect (WebSocket socket) {
		if (socket != null) {
			JSONArray array = new JSONArray();
			JSONObject object = new JSONObject();
			try {
				object.put("channel", "/meta/connect");
				object.put("clientId", clientId);
				object.put("connectionType", "websocket");
			}
			catch (JSONException e) {
				Log.e("TARC-SocketClientSrv", "Error", e);
			}
			array.put(object);
			socket.send(array.toString());
		}
	}


	/**
	 * Called for a successful /meta/connect reply; the flag is set again, so it holds even if the
	 * handshake step was skipped.
	 */
	void handleConnectResponse (JSONObject message) {
		bayeuxConnected.set(true);
		Log.i("TARC-SocketClientSrv", "Bayeux Connected");
	}

	/**
	 * These nine channel strings must match the branches in MessageDispatcher and the list in
	 * sendUnsubscribe; a new channel needs all three.
	 */
	private void sendSubscribe (WebSocket socket) {
		if (socket != null) {
			JSONArray array = new JSONArray();
			JSONObject object = new JSONObject();
			try {
				object.put("channel", "/meta/subscribe");
				object.put("clientId", clientId);
				List<String> subs = new ArrayList<String>();
				subs.add("/pli/node/additions");
				subs.add("/pli/node/removals");
				subs.add("/pli/link/additions");
				subs.add("/network/information/data_channel_utilization");
				subs.add("/events/media/stream/start");
				subs.add("/events/media/stream/stop");
				subs.add("/otar/key_petition_deny");
				subs.add("/otar/key_material");
				subs.add("/raw/change_detect");
				object.put("subscription", new JSONArray(subs));
			}
			catch (JSONException e) {
				Log.e("TARC-SocketClientSrv", "Error", e);
			}
			array.put(object);
			socket.send(array.toString());
		}
	}


	void dispatchNodeAddition (JSONObject node) {
		if (networkEventListener != null) {
			networkEventListener.onNodeUpdated(node.toString());
		}
	}


	/**
	 * The same list as in sendSubscribe, so disconnect drops exactly the channels that were
	 * subscribed.
	 */
	private void sendUnsubscribe (WebSocket socket) {
		if (socket != null) {
			JSONArray array = new JSONArray();
			JSONObject object = new JSONObject();
			try {
				object.put("channel", "/meta/unsubscribe");
				object.put("clientId", clientId);
				List<String> subs = new ArrayList<String>();
				subs.add("/pli/node/additions");
				subs.add("/pli/node/removals");
				subs.add("/pli/link/additions");
				subs.add("/network/information/data_channel_utilization");
				subs.add("/events/media/stream/start");
				subs.add("/events/media/stream/stop");
				subs.add("/otar/key_petition_deny");
				subs.add("/otar/key_material");
				subs.add("/raw/change_detect");
				object.put("subscription", new JSONArray(subs));
			}
			catch (JSONException e) {
				Log.e("TARC-SocketClientSrv", "Error", e);
			}
			array.put(object);
			socket.send(array.toString());
		}
	}


	void dispatchNodeRemoval (JSONObject node) {
		if (networkEventListener != null) {
			networkEventListener.onNodeRemoved(node.toString());
		}
	}


	void dispatchLinkAddition (JSONObject link) {
		if (networkEventListener != null) {
			networkEventListener.onLinkAdded(link.toString());
		}
	}

	/**
	 * MessageDispatcher routes rapid link additions here, but that channel is never subscribed and
	 * nothing is done with it.
	 */
	void onRapidLinkAddition (JSONObject link) {
	}

	/**
	 * Unlike the other dispatch methods, this passes the JSONObject itself and catches any
	 * exception from the listener, so the rest of the batch is still processed.
	 */
	void onMediaStreamStart (JSONObject stream) {
		try {
			if (streamListener != null) {
				streamListener.onStreamAdded(stream);
			}
		} catch (Exception e) {
			Log.e("TARC-SocketClientSrv", "Media Stream Started JSON Failure",
					e);
		}
	}

	void onMediaStreamStop (JSONObject stream) {
		try {
			if (streamListener != null) {
				streamListener.onStreamRemoved(stream);
			}
		} catch (Exception e) {
			Log.e("TARC-SocketClientSrv", "Media Stream Stopped JSON Failure",
					e);
		}
	}

	void dispatchUtilization (JSONObject utilization) {
		if (moduleInfoListener != null) {
			moduleInfoListener.onModuleInfo(utilization.toString());
		}
	}

	void dispatchKeyPetitionDeny (JSONObject keyPetitionDeny) {
		if (otarListener != null) {
			otarListener.onKeyPetitionDenied(keyPetitionDeny.toString());
		}
	}

	void dispatchKeyMaterial (JSONObject keyMaterial) {
		if (otarListener != null) {
			otarListener.onRekeyRequested(keyMaterial.toString());
		}
	}

	void dispatchChangeDetect(JSONObject change) {
		if (networkEventListener != null) {
			networkEventListener.onChangeDetected(change.toString());
		}
	}

	/**
	 * Returns at once; the result arrives later in SocketOpenCallback.onCompleted.
	 */
	public void connect() {

		AsyncHttpClient manager = AsyncHttpClient.getDefaultInstance();
		manager.websocket(url, "https", new SocketOpenCallback(this));
	}

	/**
	 * Unsubscribe is sent while the socket is still set. close() then leads to
	 * SocketCloseCallback, which is where the flags are actually cleared.
	 */
	public void disconnect() {
		sendUnsubscribe(socket);
		if (socket != null) {
			socket.close();
		}
		Log.i("TARC-SocketClientSrv", "Socket Service Stopped");
	}

	static class TrustAllManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}

	}

	static class AllowAllHostnameVerifier implements X509HostnameVerifier {
		@Override
		public boolean verify(String host, SSLSession sslSession) {
			return true;
		}

		@Override
		public void verify(String host, SSLSocket sslSocket) {
		}

		@Override
		public void verify(String host, String[] cn, String[] alt) {
		}

		@Override
		public void verify(String host, X509Certificate cert) {
		}

	}

	/**
	 * A listener can be set or replaced at any time; while it is null, the matching events are
	 * skipped.
	 */
	public void setStreamListener(StreamListener listener) {
		streamListener = listener;
	}

	public void setModuleInfoListener(ModuleInfoListener listener) {
		this.moduleInfoListener = listener;
	}

	public void setNetworkEventListener(NetworkEventListener listener) {
		this.networkEventListener = listener;
	}
	
	public void setOtarListener(OtarListener listener) {
		this.otarListener = listener;
	}

	public void setStatusListener(StatusListener listener) {
		this.statusListener = listener;
	}

	public boolean isConnected () {
		return bayeuxConnected.get();
	}

	private String url;
	private static X509HostnameVerifier hostnameVerifier = new AllowAllHostnameVerifier();
	private StreamListener streamListener;
	private NetworkEventListener networkEventListener;
	private ModuleInfoListener moduleInfoListener;
	private OtarListener otarListener;
	/**
	 * Package-private so MessageDispatcher and the callbacks can report codes: 200 for subscribed,
	 * 0 for a failed meta reply, -2 for closed and -3 for an open failure.
	 */
	StatusListener statusListener;
	private String clientId;
	/**
	 * Written only by the open and close callbacks; it is non-null only between a successful open
	 * and the close.
	 */
	WebSocket socket;

	/**
	 * Refreshed by MessageDispatcher for every received element and read by HeartbeatTask.
	 */
	long lastMessageTime;
	
	/**
	 * Kept as one instance so that removeCallbacks in the close callback can cancel the exact task
	 * that was posted.
	 */
	Runnable heartbeatTask = new HeartbeatTask(this);
	final MessageDispatcher dispatcher = new MessageDispatcher(this);

	AtomicBoolean handshakeDone = new AtomicBoolean(false);
	
	AtomicBoolean socketOpen = new AtomicBoolean(false);
	AtomicBoolean bayeuxConnected = new AtomicBoolean(false);

	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the client must
	 * be built on a thread that has one, such as the main thread.
	 */
	Handler handler = new Handler();

	

	/**
	 * Runs every 30 seconds once subscription succeeds. If the last message arrived at t=100000 ms
	 * and the check runs at t=170000 ms, the gap is 70000 > 60000, so it disconnects.
	 */
	static class HeartbeatTask implements Runnable {
		HeartbeatTask(BayeuxClient client) {
			this.client = client;
		}

		@Override
		public void run() {
			// if it is more than 60 seconds since we got any communication from
			// the server, drop the connection.
			if (System.currentTimeMillis() - client.lastMessageTime > 60000
					&& client.bayeuxConnected.get()) {
				client.disconnect();
			}

			// The task reposts itself, so the checks repeat until the close callback removes it.
			client.handler.postDelayed(this, 30000);
		}

		final BayeuxClient client;
	}

	static class SocketOpenCallback implements WebSocketConnectCallback {
		SocketOpenCallback(BayeuxClient client) {
			this.client = client;
		}

		@Override
		public void onCompleted(Exception e, WebSocket socket) {
			// On failure only socketOpen and status -3 are set; no retry is made here.
			if (e != null) {
				client.socketOpen.set(false);
				Log.i("TARC-SocketClientSrv", "WebSocket Failed");
				if (client.statusListener != null) {
					client.statusListener.onStatusChanged(-3);
				}
				return; // Socket Connection Failure
			}
			// The close and string callbacks are attached before the handshake is sent, so the
			// reply cannot arrive before a handler is in place.
			socket.setClosedCallback(new SocketCloseCallback(this));
			socket.setStringCallback(client.dispatcher);

			client.socket = socket;

			client.sendHandshake(client.socket);
			client.socketOpen.set(true);
		}

		final BayeuxClient client;

		static class SocketCloseCallback implements CompletedCallback {
			SocketCloseCallback(SocketOpenCallback owner) {
				this.owner = owner;
			}
			final SocketOpenCallback owner;

			@Override
			public void onCompleted(Exception e) {
				// After this reset, publish and the send helpers do nothing and isConnected
				// returns false until a new connect succeeds.
				owner.client.socket = null;
				owner.client.handshakeDone.set(false);
				owner.client.bayeuxConnected.set(false);
                owner.client.socketOpen.set(false);

				owner.client.handler
						.removeCallbacks(owner.client.heartbeatTask);
				if (owner.client.statusListener != null) {
					owner.client.statusListener.onStatusChanged(-2);
				}
				Log.i("TARC-SocketClientSrv", "Web Socket Closed");

			}
		}
	}
}
