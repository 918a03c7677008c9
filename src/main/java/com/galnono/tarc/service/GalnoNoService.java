/*
 * Runs a bound Android service that opens a BayeuxClient connection and turns its pushed messages
 * into node, link, stream, battery and module-info updates. Those updates are stored through
 * GalnoNoApplication and forwarded to at most one registered listener of each kind. Three
 * self-rescheduling handler loops run on the looper of the thread that built the service. They
 * purge the static media cache (started in onCreate), drop stale nodes every 20 s, and score
 * congestion every 2 s (started by authenticate). A -2 connection status starts up to five
 * reconnect tries 6 s apart, and a 200 status stops them. authenticate must run before
 * checkConnection, which dereferences the connection.
 */
package com.galnono.tarc.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.galnono.tarc.R;
import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.model.Media;
import com.galnono.tarc.model.MediaCache;
import com.galnono.tarc.model.Node;
import com.galnono.tarc.model.RangingResult;
import com.galnono.tarc.model.Report;
import com.galnono.tarc.model.ReportCollection;
import com.galnono.tarc.model.StatusFlags;
import com.galnono.tarc.receiver.CancelNotificationReceiver;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.codehaus.jackson.JsonNode;
import org.json.JSONObject;

import unnamed.KeyPetitionModel;
import unnamed.MapperUtil;
import unnamed.ModelMap;
import unnamed.ModuleLicenseChecker;
import unnamed.ResultCallback;
import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringMap;

public class GalnoNoService extends Service {
	private final String TAG = "TARC-"+GalnoNoService.class.getSimpleName();
	/**
	 * The same id goes into the cancel intent as notification_id, so the broadcast fired a minute
	 * later names this notification.
	 */
	private final int NOTICE_CONGESTION = 129212;
	private final ServiceBinder binder = new ServiceBinder(this);
	/**
	 * Static, so it is shared by every instance of the service; updateTask reattaches the current
	 * media listener to it on each pass.
	 */
	static MediaCache mediaCache = new MediaCache();

	/**
	 * Counts tries made by reconnectTask. Only a 200 status resets it, so after five failed tries
	 * a later reconnect() goes straight to "Reconnect Done" until a 200 arrives.
	 */
	int reconnectAttempts = 0;

	CodeListener volumeListener;
	SubscriptionListener subscriptionListener;
	BatteryListener batteryListener;
	CongestionListener congestionListener;
	NodeListener nodeListener;
	CodeMessageListener statusListener;
	MediaListener mediaListener;

	/**
	 * Assigned in onCreate; reconnect() and the status callback use it, so they must not run
	 * before onCreate.
	 */
	Handler mainHandler;
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the service, as do
	 * updateHandler and staleHandler.
	 */
	Handler congestionHandler = new Handler();

	/**
	 * Both managers are fetched in onCreate; notifyCongestion and the rekey notice use them.
	 */
	NotificationManager notificationManager = null;
	AlarmManager alarmManager = null;
	private MessageDigest md5Digest = null;
	/**
	 * Null until authenticate runs; onDestroy and sendKeyPetition check for that.
	 */
	private BayeuxClient connection;
	/**
	 * Starts at construction time, so the first congestion notice can appear only more than 30 s
	 * after the service object is built.
	 */
	private Date lastCongestionNotice = new Date();

	/**
     * A volume change receiver which will receive notifications any time the volume has changed
     */
	private VolumeReceiver volumeReceiver;
	
    /**
     * Current cache of moduleInfo data received
     */
	Map<Long, ReportCollection> moduleInfoHistory;

	private boolean updating = false;
	
	/**
	 * Throttled to one notice per 30 s. With the last notice at t=0, a call at t=20 s does
	 * nothing, while one at t=31 s notifies the listener, posts the notification and schedules its
	 * cancel broadcast.
	 */
	private void notifyCongestion(int level) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(lastCongestionNotice);
		calendar.add(Calendar.SECOND, 30);

		// Strictly after, so a call at exactly 30 s is still suppressed.
		if(new Date().after(calendar.getTime())){
			// The stamp is reset before notifying, so the next 30 s window counts from this
			// notice.
			lastCongestionNotice = new Date();
			if(congestionListener != null){
				congestionListener.onCongestionNotified(level);
			}

			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(this.getApplicationContext())
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentTitle("GalnoNo TARC")
							.setContentText("The MANET network is congested.")
							.setOnlyAlertOnce(true)
							.setAutoCancel(true)
							.setShowWhen(true)
							.setWhen(new Date().getTime());

			// A fixed id means a new notice replaces the shown one instead of stacking.
			notificationManager.notify(NOTICE_CONGESTION, builder.build());

			/* Create an Intent that will be broadcast when the reminder notification has expired. */
			Intent cancelIntent = new Intent(getApplication(), CancelNotificationReceiver.class);
			cancelIntent.setAction("com.galnono.tarc.CANCEL_NOTIFICATION");
			cancelIntent.putExtra("notification_id", NOTICE_CONGESTION);
			// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time.
			// AlarmManager.set cancels an earlier alarm for an equal PendingIntent, so only the
			// latest 60 s expiry stays pending.
			PendingIntent intentClearNotification =
					PendingIntent.getBroadcast(getApplication(), // use application context
							0,
							cancelIntent,             // intent to execute
							PendingIntent.FLAG_UPDATE_CURRENT);

			Calendar calReminderExpired = Calendar.getInstance(); // configure the alarm for 1 minute
			calReminderExpired.setTime(new Date());
			calReminderExpired.add(Calendar.SECOND, 60);
			// Use the alarm manager to trigger the above Intent
			alarmManager.set(AlarmManager.RTC_WAKEUP,
					calReminderExpired.getTimeInMillis(),
					intentClearNotification);
		}
	}
	
	/**
	 * reconnectTask itself limits the attempts to five. Clearing the connected flag here lets
	 * checkConnection pass its guard while reconnecting.
	 */
	final void reconnect(){
		Log.d(TAG, "Attempt Reconnect");
		GalnoNoApplication.setConnected(false);
		// A loop already running is restarted, not doubled
		mainHandler.removeCallbacks(reconnectTask);
		// post runs the first try on the next loop pass with no delay; later tries are spaced by
		// reconnectTask itself.
		mainHandler.post(reconnectTask);
		// Listeners see -2 before the per-attempt status 1 messages that follow.
		if(statusListener != null)
			statusListener.onStatus(-2, "Error");
	}
	
	/**
	 * These three request paths must match the cases in batteryCallback and the uris checked in
	 * onChangeDetected.
	 */
	final void requestBatteryInfo(){
		Log.d(TAG, "requestModuleBatteryInfo called");

		ArrayList<String> requests = new ArrayList<String>();
		requests.add("device/battery/level");
		requests.add("device/battery/charging");
		requests.add("device/battery/fault");

		// The answer arrives asynchronously in batteryCallback, keyed by these same paths.
		GalnoNoApplication.getApi().requestModuleInfo(requests, batteryCallback);
	}
	
	/**
	 * updateTask runs at once and then reschedules itself every MediaCache.timeoutSeconds.
	 */
	private void startUpdates(){
		updating = true;
		updateHandler.post(updateTask);
	}
	private void stopUpdates(){
		updating = false;
		updateHandler.removeCallbacks(updateTask);
		// Detaching the listener keeps the shared static media cache from calling into a destroyed
		// service.
		mediaCache.setListener(null);
	}
	
	/**
	 * Sums durations of all reports received in the last 4 s into a load percentage. For example,
	 * if the first collection has 2 data channels and the durations total 6.0, the load is
	 * round(600/8)=75; a total of 10.0 gives 125, which is clamped to 100.
	 */
	final void updateCongestion(){
		try{
			ArrayList<Report> reports = new ArrayList<Report>();
			ArrayList<Long> times = new ArrayList<Long>();
			// Keys are copied first and each get is null-checked at 216, since entries can expire
			// between the copy and the lookup.
			times.addAll(moduleInfoHistory.keySet());
			ReportCollection first = null;

			for(long key : times){
				// first keeps the first non-null collection met, and its channel count sets
				// the divisor.
				first = (first == null)?moduleInfoHistory.get(key):first;
				ReportCollection tmp = moduleInfoHistory.get(key);
				if(tmp != null){
					reports.addAll(tmp.getReports());
				}
			}

			//if first is not set, then there is no report to analyze
			if(first != null){
				//get congestion percentage
				double total = 0.0;
				for(Report r : reports){
					total += r.getDuration();
				}

				// With zero data channels the quotient becomes Infinity (clamped to 100) or NaN,
				// which rounds to 0.
				int networkLoad = Math.round((float) ((total * 100.0d)/(first.getDataChannels()*4)));
				if(networkLoad > 100) networkLoad = 100;


				if(congestionListener != null) congestionListener.onCongestionChanged(networkLoad);

				// Notification needs rate >= 16, that is at least 62 reports: 62/4=15.5 rounds to
				// 16, while 61/4=15.25 rounds to 15.
				int rate = (int)Math.round(reports.size()/4.0d);
				if(16 <= rate){
					notifyCongestion(networkLoad);
				}

				reports.clear();
			}
		}catch(Exception e){
			// Any exception is logged here, so congestionTask still reschedules itself after a
			// failure.
			Log.e(TAG, "Error", e);
		}
	}
	
	/**
	 * Drops every active node whose stale time, in epoch milliseconds, has passed.
	 * ConcurrentHashMap iterators do not throw ConcurrentModificationException, so removeNode may
	 * change the map during the loop.
	 */
	protected void removeStaleNodes(){
		ConcurrentHashMap<String, Node> nodes = GalnoNoApplication.getActiveNodes();
		Iterator<Map.Entry<String,Node>> entries = nodes.entrySet().iterator();
		long now = new Date().getTime();
		while(entries.hasNext()){
			Node target = entries.next().getValue();
			if(now > target.getStaleTime()){
				Log.v(TAG,"Removing stale node:"+target.getStatus().getAlias());
				removeNode(target.getUnitId());
			}
		}
	}
	
	/**
	 * Each listener slot holds one listener; each setter replaces whatever was registered before.
	 */
	public void setSubscriptionListener(SubscriptionListener listener){
		this.subscriptionListener = listener;
	}
	
	public void setMediaListener(MediaListener listener){
		this.mediaListener = listener;
	}
	
	public void setBatteryListener(BatteryListener listener){
		this.batteryListener = listener;
	}
	
	public void setCongestionListener(CongestionListener listener){
		this.congestionListener = listener;
	}
	
	public void setNodeListener(NodeListener listener){
		this.nodeListener = listener;
	}
	
	public void setStatusListener(CodeMessageListener listener){
		this.statusListener = listener;
	}
	
	public void setVolumeListener(CodeListener listener){
		this.volumeListener = listener;
	}

	/**
	 * Listeners are told only when the unit was active, so removing an unknown or already removed
	 * id does nothing.
	 */
	protected void removeNode(String unitId){
		final Node target = GalnoNoApplication.getActiveNodes().get(unitId);

		if(target != null){

			GalnoNoApplication.deactivateNode(unitId);

			if(nodeListener != null)
				nodeListener.onNodeRemoved(unitId);
		}
	}
	
	/**
	 * All five callbacks are attached before connect(), so events arriving during connection have
	 * handlers. The congestion loop is restarted after both success and failure; removeCallbacks
	 * first keeps repeated calls from stacking a second loop, and the first run comes 2 s later.
	 */
	public void authenticate(String host, SSLContext sslContext){
		try {
			this.connection = new BayeuxClient(host, sslContext);
			this.connection.setStatusListener(connectionStatusCallback);
			this.connection.setNetworkEventListener(networkEventCallback);
			this.connection.setModuleInfoListener(moduleInfoCallback);
			this.connection.setStreamListener(streamCallback);
			this.connection.setOtarListener(otarCallback);
			this.connection.connect();

			if(ModuleLicenseChecker.checkModuleInstalled(this)) {
				Log.d(TAG, "authenticate is getting module battery information");
				// Battery values are fetched once here; later refreshes come from change-detect
				// messages.
				requestBatteryInfo();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error", e);

			// The toast is posted to the main looper so authenticate can be called from any
			// thread.
			Handler mainThreadHandler = new Handler(this.getApplicationContext().getMainLooper());
			final String message = e.getMessage();
			mainThreadHandler.post(
					new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "Exception:"+message, Toast.LENGTH_LONG).show();
						}
				});

			// A failed setup reports status 0, the same code used for a failed subscription.
			if(this.subscriptionListener != null) this.subscriptionListener.onSubscriptionResult(0, "Fail");
		}
		
		congestionHandler.removeCallbacks(congestionTask);
		congestionHandler.postDelayed(congestionTask, 2000L);
	}

	public void sendKeyPetition(KeyPetitionModel model){
		if(connection != null){
			// Without an authenticated connection the petition is dropped silently.
			connection.publish("/otar/key_petition", model.toJson());
		}
	}
	
	public void clearVolumeListener(){
		this.volumeListener = null;
	}
	
	/**
	 * The clear methods ignore their argument and empty the slot whatever listener is registered.
	 */
	public void clearSubscriptionListener(SubscriptionListener listener){
		this.subscriptionListener = null;
	}
	
	public void clearMediaListener(MediaListener listener){
		this.mediaListener = null;
	}
	
	public void clearBatteryListener(BatteryListener listener){
		this.batteryListener = null;
	}
	
	public void clearCongestionListener(CongestionListener listener){
		this.congestionListener = null;
	}
	
	public void clearNodeListener(NodeListener listener){
		this.nodeListener = null;
	}
	
	public void clearStatusListener(CodeMessageListener listener){
		this.statusListener = null;
	}
	
	/**
	 * True from the first reconnect try until a 200 status or the end of the fifth try.
	 */
	boolean isReconnecting = false;
	
	/**
	 * Expects authenticate to have run, since connection is dereferenced. A prior 200 status sets
	 * the logged-in flag and reconnect() clears the connected flag, so during reconnectTask this
	 * guard passes until the link is back up.
	 */
	public void checkConnection(){
		if(GalnoNoApplication.isLoggedIn() && !GalnoNoApplication.isConnected() && !this.connection.isConnected()){
			this.connection.connect();
		}
	}
	
	public boolean isReconnecting(){
		return this.isReconnecting;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind Called...");
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate Called...");
		this.mainHandler = new Handler();
		// CREATED policy: each report expires 4 s after it was put, regardless of reads, so
		// updateCongestion sees a sliding 4 s window.
		this.moduleInfoHistory = ExpiringMap.builder().expirationPolicy(ExpirationPolicy.CREATED).expiration(4L, TimeUnit.SECONDS).build();
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		try {
			md5Digest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			Log.e(TAG, "Error",e);
		}
		
		// onDestroy uses the same check to unregister, so both calls must give the same answer;
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		if( ModuleLicenseChecker.checkModuleInstalled(this)){
		// Setup the IntentReceivers
	        this.volumeReceiver = new VolumeReceiver(this);
	        IntentFilter filter = new IntentFilter();
	        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
	        registerReceiver(volumeReceiver,filter);
		}
        
		this.startUpdates();
        
		this.staleHandler.postDelayed(staleNodesTask, 20000L);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy Called...");
		if(connection != null){
			this.connection.disconnect();
			this.connection.setStatusListener(null);
			this.connection.setNetworkEventListener(null);
			this.connection.setStreamListener(null);
			this.connection.setModuleInfoListener(null);
			this.connection.setOtarListener(null);
		}
		mainHandler.removeCallbacks(reconnectTask);
		this.congestionHandler.removeCallbacks(congestionTask);
		this.moduleInfoHistory.clear();
		
		if( ModuleLicenseChecker.checkModuleInstalled(this)){
			unregisterReceiver(volumeReceiver);
			
			this.volumeListener = null;
			
		}
		
		this.stopUpdates();
		
		this.staleHandler.removeCallbacks(staleNodesTask);
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand Called...");
		// The restart mode is whatever the base Service returns.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Receives the module's battery information
	 */
	protected ResultCallback batteryCallback = new ResultCallback() {
		@Override
		public void onResult(int code, Map<String, Object> result) {

			Log.e(TAG, "Received requested battery information from Change Detect ");
			boolean error = false;
			StatusFlags batteryStatus = GalnoNoApplication.getBatteryStatus();
			
			switch(code){
				case 200:

					Iterator<String> keys = result.keySet().iterator();
					String current = "";
					while(keys.hasNext()){
						current = keys.next();
						Object data = result.get(current);
						if(data == null) continue;
						String val = data.toString();

						switch(current){

							case "device/battery/level":
								batteryStatus.setLevel(Double.valueOf(val));
								break;
							case "device/battery/charging":
								batteryStatus.setCharging(Boolean.valueOf(val));
								break;
							case "device/battery/fault":
								batteryStatus.setFault(Boolean.valueOf(val));
								break;
							default: break;
						}
					}

					if(batteryListener != null)
						batteryListener.onBatteryUpdated();

					break;
				default:
					error = true;

				break;
			}

			if(error){
				try{
					// An IllegalStateException while building or showing the toast is logged
					// instead of escaping the callback.
					Toast.makeText(GalnoNoApplication.getAppContext(), getString(R.string.error_receiving_node), Toast.LENGTH_LONG).show();
				}catch(IllegalStateException ise){
					Log.e(TAG, "Error", ise);
				}
			}
		}
	};
	
	/**
	 * handle connection status coming back from server
	 *
	 */
	private StatusListener connectionStatusCallback = new StatusListener() {
		@Override
		public void onStatusChanged(int status) {
			if(status == 200){
				GalnoNoApplication.setLoggedIn(true);
				if(subscriptionListener != null)
					subscriptionListener.onSubscriptionResult(200, "Subscription Success");
			
			}else if(status == 0 || status == -3){
				if(subscriptionListener != null)
					subscriptionListener.onSubscriptionResult(0, "Subscription Fail");
			}
			
			if(status == 200){
				mainHandler.removeCallbacks(reconnectTask);
				reconnectAttempts = 0;
				isReconnecting = false;
				GalnoNoApplication.setConnected(true);
				if(statusListener != null)
					statusListener.onStatus(200, "Success");
			}else if(status == -2){
				reconnect();
			}
		}
	};
	
	private NetworkEventListener networkEventCallback = new NetworkEventListener(){
		@Override
		public void onNodeUpdated(String data){

			//parse data
			JsonNode original = MapperUtil.parseJsonString(data, JsonNode.class);
			JsonNode parsed = original.path("data");
			
			String unit_id = parsed.get("unit_id").asText();
			String network_id = parsed.get("network_id").asText();

			String selectedId = GalnoNoApplication.getSelectedNodeId();
			
			if(selectedId != null && selectedId.equals(unit_id)){
				GalnoNoApplication.setCurrentUserId(network_id);
			}
			
			String currentUserId = GalnoNoApplication.getCurrentUserId();
			if(currentUserId != null){
				if(currentUserId.equals(unit_id)){
					GalnoNoApplication.setUserCommandPriority(Integer.valueOf(parsed.path("status").get("command_priority").asText()));
				}
				if(currentUserId.equals(network_id)){
					Node node;
					// An existing node is updated in place, so fields missing from the message
					// keep their old values.
					if(!GalnoNoApplication.hasNode(unit_id)){
						node = MapperUtil.parseJsonNode(parsed, Node.class);
					}else{
						node = GalnoNoApplication.getNode(unit_id);
						MapperUtil.updateFromJson(node, parsed);
					}
					node.updateLocalStatus();
					node.applyCheckin(parsed.path("status"));
					node.applyLocation(parsed.path("location"));
					GalnoNoApplication.activateNode(unit_id, node);
					if(nodeListener != null)
						nodeListener.onNodeUpdated(unit_id, node);
				}else{
					removeNode(unit_id);
				}
			}
		}

		@Override
		public void onNodeRemoved(String data) {
			//parse data
			JsonNode original = MapperUtil.parseJsonString(data, JsonNode.class);
			JsonNode parsed = original.path("data");
			
			String unit_id = parsed.get("unit_id").asText();

			//parse data and get intended Node info
			removeNode(unit_id);
		
		}

		@Override
		public void onLinkAdded(String data){
			ConcurrentHashMap<String, Node> activeNodes = GalnoNoApplication.getActiveNodes();

			if(activeNodes.size() > 0){
				//parse data
				JsonNode original = MapperUtil.parseJsonString(data, JsonNode.class);
				JsonNode parsed = original.path("data");
				
				String source_id = parsed.get("source_id").asText();
				String destination_id = parsed.get("destination_id").asText();
				
				String selectedId = GalnoNoApplication.getSelectedNodeId();
				
				if(source_id.equals(selectedId) || destination_id.equals(selectedId)){
					
					Node source = activeNodes.get(source_id);
					Node destination = activeNodes.get(destination_id);
					
					if(source != null && destination != null){
						Node containingNode;
						String remoteId;
						// The destination is checked first, so a link whose two ends are both the
						// selected id is stored under its source id.
						if(destination_id.equals(selectedId)){
							remoteId = source_id;
							containingNode = destination;
						}else{
							remoteId = destination_id;
							containingNode = source;
						}
						
						ModelMap<String,RangingResult> rangingCache = containingNode.getCache();
						RangingResult result = rangingCache.getMap().get(remoteId);
						
						if(result == null){
							result = MapperUtil.parseJsonNode(parsed, RangingResult.class);
						}else{
							MapperUtil.updateFromJson(result, parsed);
						}
						
						rangingCache.put(remoteId, result);
						
						containingNode.setCache(rangingCache);
						
						GalnoNoApplication.activateNode(selectedId, containingNode);
						if(nodeListener != null)
							nodeListener.onNodeUpdated(selectedId, containingNode);
					}
				}
			}

		}

		@Override
		public void onChangeDetected(String data) {
			if(ModuleLicenseChecker.checkModuleInstalled(GalnoNoService.this)){
				Log.e(TAG, "Change detect received");
				//parse data
				JsonNode original = MapperUtil.parseJsonString(data, JsonNode.class);
				JsonNode parsed = original.path("data").path("uris");
				
				int idx = 0;
				JsonNode one = parsed.get(idx);
				while(one != null){
					String uri = one.getTextValue();
					Log.e(TAG, "onChangeDetect Called for.." + uri);
					
					if(uri.equals("device/battery/level")||
							uri.equals("device/battery/charging")||
							uri.equals("device/battery/fault")){
						requestBatteryInfo();
						break;
					}
					
					idx++;
					one = parsed.get(idx);
				}
			}
		}
	};

	/*
	 * Receives added and removed media streams
	 */
	private StreamListener streamCallback = new StreamListener() {
		@Override
		public void onStreamAdded(JSONObject mediaStreams) {
			Media media = new Media();
			media.fromJson(mediaStreams);
			if(GalnoNoApplication.hasNode(media.getSourceId())){
				Node node;
				node = GalnoNoApplication.getNode(media.getSourceId());
				if(!node.isDeleted()){
					node.addMedia(media);
				}
				if(mediaListener != null) mediaListener.onMediaAdded(media);
				if(mediaCache != null)
					GalnoNoService.mediaCache.onMediaAdded(media);

				
			}else{
				Log.e(TAG,"Received stream for non existant node: "+media.getSourceId());
			}
			
		}

		@Override
		public void onStreamRemoved(JSONObject mediaStreams) {
			Media media = new Media();
			media.fromJson(mediaStreams);
			
			if(GalnoNoApplication.hasNode(media.getSourceId())){
				Node node;
				node = GalnoNoApplication.getNode(media.getSourceId());
				if(!node.isDeleted()){
					node.removeMedia(media);
				}
				if(mediaListener != null) mediaListener.onMediaRemoved(media);
				if(mediaCache != null)
					GalnoNoService.mediaCache.onMediaRemoved(media);
			}
			
		}
	};

    private ModuleInfoListener moduleInfoCallback = new ModuleInfoListener() {
        // The listener gets the report before it is stored. The key is elapsedRealtime in
        // milliseconds, so two reports in the same millisecond keep only the later one.
        public void onModuleInfo(String data) {

		    JsonNode original = MapperUtil.parseJsonString(data, JsonNode.class);
        	JsonNode parsed = original.path("data");

			ReportCollection report = MapperUtil.parseJsonNode(parsed, ReportCollection.class);
			if(congestionListener != null){
				congestionListener.onModuleInfoReceived(report);
			}
        	
        	moduleInfoHistory.put(SystemClock.elapsedRealtime(), report);
        }
    };

    private Runnable congestionTask = new Runnable(){
		@Override
		public void run() {
			updateCongestion();

			// The 2 s delay counts from the end of each run, not at a fixed rate.
			congestionHandler.postDelayed(congestionTask, 2000L);
		}
    };
    
	Handler updateHandler = new Handler();
	Runnable updateTask = new Runnable(){
		@Override
		public void run() {
			// Reattaching each pass means a listener set or cleared through setMediaListener
			// reaches the cache within one period.
			mediaCache.setListener(mediaListener);
			mediaCache.purgeExpired();
			updateHandler.postDelayed(updateTask, MediaCache.timeoutSeconds * 1000L);
		}
    };
    
    Handler staleHandler = new Handler();
    private Runnable staleNodesTask = new Runnable(){
		@Override
		public void run() {
			removeStaleNodes();
			// The first run is posted from onCreate with the same 20 s delay.
			staleHandler.postDelayed(staleNodesTask, 20000L);
		}
    };
    
    /**
     * Key petition denials are ignored. Rekey requests use their own notification id, so they do
     * not replace the congestion notice.
     */
    private OtarListener otarCallback = new OtarListener() {
        public void onKeyPetitionDenied(String data) {
        }

        public void onRekeyRequested(String data) {
			Log.i("OTAR Request", data);
			//pop a notification
			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(GalnoNoService.this.getApplicationContext())
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentTitle("GalnoNo TARC")
							.setContentText("A node on the network has requested to be rekeyed.")
							.setOnlyAlertOnce(true)
							.setAutoCancel(true)
							.setShowWhen(true)
							.setWhen(new Date().getTime());

			// A fixed id, so repeated rekey requests replace one another in a single notification.
			notificationManager.notify(129210, builder.build());
        }
    };

	/**
	 * Tries run at 0, 6, 12, 18 and 24 s after reconnect(); the run at 30 s finds five attempts,
	 * clears isReconnecting and reports -1. A 200 status removes the pending run and ends the loop
	 * early.
	 */
	Runnable reconnectTask = new Runnable(){
		@Override
		public void run() {
			if(reconnectAttempts < 5){
				reconnectAttempts++;
				isReconnecting = true;
				checkConnection();
				if(statusListener != null)
					statusListener.onStatus(1, String.format(
						"Disconnected from radio. Reconnect attempt %d of %d",
						reconnectAttempts,
						5)
				);
				
				mainHandler.postDelayed(this, 6000L);
			}else{
				mainHandler.removeCallbacks(this);
				isReconnecting = false;
				if(statusListener != null)
					statusListener.onStatus(-1, "Reconnect Done");
			}
		}
	};
}
