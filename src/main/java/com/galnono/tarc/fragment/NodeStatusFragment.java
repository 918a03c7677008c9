/*
 * Shows the status screen for one network node, whose id is passed to newInstance. Once the
 * activity is created, it asks the application's API for a set of node data paths. The status
 * callback then re-reads the node and fills the identity, media, network, wideband and GPS
 * sections of the inflated layout. Media controls start hidden and are shown only once the model
 * name is known and matches a fixed list. For those models a media configuration request is sent
 * once per layout load or resume, with firstLoad and mediaChecked tracking that state. Tapping the
 * config, wideband, media or network section opens a config fragment, unless the node is deleted
 * or zeroized.
 */
package com.galnono.tarc.fragment;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.tarc.R;
import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.model.DeviceCapabilities;
import com.galnono.tarc.model.Node;
import com.galnono.tarc.model.NodeStatus;
import com.galnono.tarc.model.Position;
import com.galnono.tarc.model.RoutingMode;
import com.galnono.tarc.model.WifiSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unnamed.AudioConfig;
import unnamed.DeviceIdType;
import unnamed.ErrorCode;
import unnamed.MediaConfig;
import unnamed.NetworkConfig;
import unnamed.NodeException;
import unnamed.ResultCallback;
import unnamed.VideoConfig;
import unnamed.WaveformConfig;
import unnamed.WideBandLoad;

public class NodeStatusFragment extends BaseFragment
{
	/**
	 * Tag used for every log call in this class.
	 */
	private static final String LOG_TAG = "TARC-NodeStatusFragment";
	/**
	 * Set from the arguments in handleActivityCreated; every listener and callback looks the node
	 * up again by this id instead of keeping a Node.
	 */
	String nodeId;
	private DeviceIdType mediaType;
	/**
	 * Placeholder text shown for values not yet received; read from resources in
	 * handleActivityCreated, so binders run before that would show null.
	 */
	private String acquiringText;
	/**
	 * True once the model-based media support check has run for the current layout; loadLayout and
	 * handleResume reset it.
	 */
	private boolean mediaChecked  = false;
	/**
	 * While true, the next applyMediaConfig call sends a media configuration request and then
	 * clears it.
	 */
	private boolean firstLoad = true;

	/**
	 * Stores the id in the arguments bundle under "nodeId", the key handleActivityCreated reads it
	 * back from.
	 */
	public static NodeStatusFragment newInstance(final String nodeId)
	{
		NodeStatusFragment nodeStatusFragment = new NodeStatusFragment();

		Bundle args = new Bundle();
		args.putString("nodeId", nodeId);

		nodeStatusFragment.setArguments(args);

		return nodeStatusFragment;
	}
	/**
	 * Opens the node configuration screen. A deleted node raises a NodeException, which is
	 * unchecked and lands in the RuntimeException catch that hands it to handleError. A zeroized
	 * node shows a dialog instead. A node whose name is still null only gets a wait toast.
	 */
	private OnClickListener configClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			try{
				Node node = GalnoNoApplication.getNode(nodeId);

				if(node.isDeleted()) {
					NodeException ex = new NodeException(ErrorCode.NODE_NO_LONGER_IN_NETWORK);
					ex.putDetail("ACTION", "configure node");
					ex.putDetail("NAME", node.getStatus().getAlias());
					throw ex;
				}
				if (node.getStatus().isZeroized()) {
					showZeroizeDialog();
				} else {
					if (node.getName()==null) {
						Toast.makeText(getActivity(), R.string.wait_for_data, Toast.LENGTH_SHORT).show();
					} else {
						NodeConfigFragment nodeConfigFragment = NodeConfigFragment.newInstance(nodeId);

						// Replacing flContainer and adding the transaction to the back stack lets
						// Back return to this status screen.
						FragmentTransaction trans = getFragmentManager().beginTransaction();
						trans.replace(R.id.flContainer, nodeConfigFragment, "TARC-NodeConfigFrag");
						trans.addToBackStack("TARC-NodeConfigFrag");
						trans.commit();
					}

				}
				
	        } catch (RuntimeException ex) {
	            handleError(ex);
	        }
		}
	};

	/**
	 * Same checks as the config listener but without the null-name wait, so the wideband screen
	 * opens as soon as the node is neither deleted nor zeroized.
	 */
	private OnClickListener widebandClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			try{

				Node node = GalnoNoApplication.getNode(nodeId);

				if(node.isDeleted()) {
					NodeException ex = new NodeException(ErrorCode.NODE_NO_LONGER_IN_NETWORK);
					ex.putDetail("ACTION", "configure node");
					ex.putDetail("NAME", node.getStatus().getAlias());
					throw ex;
				}

				if (node.getStatus().isZeroized()) {
					showZeroizeDialog();
				} else {
					WidebandConfigFragment widebandConfigFragment = WidebandConfigFragment.newInstance(nodeId);

					FragmentTransaction trans = getFragmentManager().beginTransaction();
					trans.replace(R.id.flContainer, widebandConfigFragment, "TARC-NetworkConfigFrag");
					trans.addToBackStack("TARC-NetworkConfigFrag");
					trans.commit();
				}
				
			} catch (RuntimeException ex) {
	            handleError(ex);
	        }
		}
	};

	/**
	 * Opens the media configuration screen under the same deleted and zeroized checks; no wait on
	 * the node name.
	 */
	private OnClickListener mediaClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {

				Node node = GalnoNoApplication.getNode(nodeId);

				if(node.isDeleted()) {
					NodeException ex = new NodeException(ErrorCode.NODE_NO_LONGER_IN_NETWORK);
					ex.putDetail("ACTION", "configure node");
					ex.putDetail("NAME", node.getStatus().getAlias());
					throw ex;
				}

				if (node.getStatus().isZeroized()) {
					showZeroizeDialog();
				} else {
					MediaConfigFragment mediaConfigFragment = MediaConfigFragment.newInstance(nodeId);

					FragmentTransaction trans = getFragmentManager().beginTransaction();
					trans.replace(R.id.flContainer, mediaConfigFragment, "TARC-MediaConfigFrgmnt");
					trans.addToBackStack("TARC-MediaConfigFrgmnt");
					trans.commit();
				}
			} catch (RuntimeException ex) {
				handleError(ex);
			}
		}
	};

	/**
	 * Like the config listener, this refuses to open the network screen until the node's name has
	 * arrived, showing a wait toast instead.
	 */
	private OnClickListener networkClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			try{
				Node node = GalnoNoApplication.getNode(nodeId);

				if(node.isDeleted()) {
					NodeException ex = new NodeException(ErrorCode.NODE_NO_LONGER_IN_NETWORK);
					ex.putDetail("ACTION", "configure node");
					ex.putDetail("NAME", node.getStatus().getAlias());
					throw ex;
				}
				
				if (node.getStatus().isZeroized()) {
					showZeroizeDialog();
				} else {
					if (node.getName()==null){
						Toast.makeText(getActivity(), R.string.wait_for_data, Toast.LENGTH_SHORT).show();
					} else {
						NodeNetworkConfigFragment nodeNetworkConfigFragment = NodeNetworkConfigFragment.newInstance(nodeId);

						FragmentTransaction trans = getFragmentManager().beginTransaction();
						trans.replace(R.id.flContainer, nodeNetworkConfigFragment, "TARC-NodeNetConfigFrag");
						trans.addToBackStack("TARC-NodeNetConfigFrag");
						trans.commit();
					}
				}
				
	        } catch (RuntimeException ex) {
	            handleError(ex);
	        }
		}
	};

	/**
	 * Used both at creation and after a configuration change. The container is cleared first so
	 * that re-inflating does not stack a second copy of the layout.
	 */
	private void loadLayout(final LayoutInflater inflater, final ViewGroup container) {
		container.removeAllViewsInLayout();

		// With a non-null root this inflate call attaches the layout to the container and returns
		// the container itself, so the views are looked up from there.
		final View view = inflater.inflate(R.layout.fragment_node, container);

		bindClickListeners(view);

		// Resetting both flags makes the next status load repeat the media support check and the
		// media configuration request against the fresh views.
		firstLoad = true;
		mediaChecked = false;
	}

	private void bindClickListeners(final View view) {

		// Set click listeners
		view.findViewById(R.id.llConfig).setOnClickListener(configClickListener);
		// Each listener re-checks the node's state when tapped, so the bindings stay valid even if
		// the node changes later.
		view.findViewById(R.id.llWideband).setOnClickListener(widebandClickListener);
		view.findViewById(R.id.llMediaStatus).setOnClickListener(mediaClickListener);
		view.findViewById(R.id.llNetworkStatusWrapper).setOnClickListener(networkClickListener);

		// Hide media controls and show the capability message until it is determined
		view.findViewById(R.id.llMediaStatus).setVisibility(View.GONE);
		view.findViewById(R.id.ivMediaStreamAccessory).setVisibility(View.GONE);
		view.findViewById(R.id.tvMediaCapable).setVisibility(View.VISIBLE);

	}

	/**
	 * Bind GPS data to the view, resetting values as necessary
	 * @param view view to update
	 */
	private void bindGpsInfo(final View view, final Position position) {

		((TextView)view.findViewById(R.id.tvSource)).setText(position.describeSource(true));

		// Coordinates are shown only when both are present, with five decimals, e.g. 51.5 and
		// -0.12 become "51.50000, -0.12000"; otherwise the placeholder is shown.
		final Double latitude = position.getLatitude();
		final Double longitude = position.getLongitude();
		if (latitude != null && longitude != null) {
			((TextView)view.findViewById(R.id.tvGps)).setText(String.format("%.5f, %.5f", latitude, longitude));
		} else {
			((TextView)view.findViewById(R.id.tvGps)).setText(acquiringText);
		}

		((TextView)view.findViewById(R.id.tvMGRS)).setText(position.getMgrs() != null ? position.getMgrs() : acquiringText);
		((TextView)view.findViewById(R.id.tvAltitude)).setText(position.getAltitude() != null ? String.format("%.1fm", position.getAltitude()) : acquiringText);
		((TextView)view.findViewById(R.id.tvSpeed)).setText(position.getSpeed() != null ? String.format("%.1f m/s", position.getSpeed()) : acquiringText);
		((TextView)view.findViewById(R.id.tvHeading)).setText(position.getHeading() != null ? String.format("%.1f%s", position.getHeading(), '\u00B0') : acquiringText);
		((TextView)view.findViewById(R.id.tvClimb)).setText(position.getClimb() != null ? String.format("%.1f m/s", position.getClimb()) : acquiringText);

	}

	/**
	 * Bind the node information to the view.
	 * @param view view to bind
	 * @param node node to bind
	 */
	private void bindNodeInfo(final View view, final Node node) {

		// A serial number of 0 is treated as not yet received and shows the placeholder.
		final NodeStatus nodeStatus = node.getStatus();

		((TextView)view.findViewById(R.id.tvAlias)).setText(nodeStatus.getAlias());
		((TextView)view.findViewById(R.id.tvSerialNum)).setText(nodeStatus.getSerialNumber() != 0 ? Integer.toString(nodeStatus.getSerialNumber()) : acquiringText);

		String nodeModel = node.getName();
		if (nodeModel == null) {
			((TextView)view.findViewById(R.id.tvModel)).setText(acquiringText);
		}
		else {
			((TextView)view.findViewById(R.id.tvModel)).setText(nodeModel);
		}

		// The voice channel arrives as a string. A non-numeric value throws NumberFormatException,
		// which loadNodeStatus catches and logs, skipping the remaining binders.
		int voiceChannel = Integer.parseInt(nodeStatus.getVoiceChannel());
		LinearLayout llChannelStatus = (LinearLayout)view.findViewById(R.id.llChannelStatus);

		// The channel row may be absent from the inflated layout, so a null lookup just skips this
		// part.
		if (llChannelStatus != null) {
			// -1 hides the row. Other values are shown one-based, e.g. channel 0 displays as "1".
			if (voiceChannel == -1) {
				llChannelStatus.setVisibility(View.INVISIBLE);
			}
			else {
				((TextView)view.findViewById(R.id.tvVoiceChannel)).setText(Integer.toString(voiceChannel+1));
				llChannelStatus.setVisibility(View.VISIBLE);
			}
		}

		((TextView)view.findViewById(R.id.tvCoT)).setText(nodeStatus.getCoTSymbol());

		// Any level above -1 is shown as a whole percentage, e.g. 87.6 becomes "88%"; -1 or lower
		// shows the unknown string.
		double batteryLevel = nodeStatus.getBatteryLevel();
		if (batteryLevel > -1) {
			((TextView)view.findViewById(R.id.tvBattery)).setText(String.format("%.0f%%", batteryLevel));
		}
		else {
			((TextView)view.findViewById(R.id.tvBattery)).setText(getString(R.string.unknown));
		}
	}

	/**
	 * Fills the stream address, the codec and a multi-line settings summary. Because it uses
	 * getView(), it does nothing once the fragment has no view, as can happen when a response
	 * arrives late.
	 */
	private void bindStreamCodecs(final MediaConfig config) {

		final StringBuilder builder = new StringBuilder();

		final View view = getView();

		if (view != null) {
			// Network
			final NetworkConfig networkConfig = config.getNetwork();
			if (networkConfig != null) {
				((TextView)view.findViewById(R.id.tvStreamIpandPort)).setText(String.format("%s:%s", networkConfig.getMulticastAddress(), networkConfig.getMulticastPort()));
				builder.append("Network TTL - ").append(networkConfig.getMulticastTimeToLive()).append("\n");
			}

			// Video
			final VideoConfig videoConfig = config.getVideo();
			if (videoConfig != null) {
				((TextView)view.findViewById(R.id.tvVideoCodec)).setText(videoConfig.getCodec());
				builder.append("Video Stream - ").append(videoConfig.getCaptureSize()).append("\n");
			}

			// Audio
			final AudioConfig audioConfig = config.getAudio();
			if (audioConfig != null) {
				// With no video config the audio codec takes the codec field; with both present,
				// the audio codec becomes an extra summary line instead.
				if (videoConfig == null) {
					((TextView)view.findViewById(R.id.tvVideoCodec)).setText(audioConfig.getCodec());
				}
				else {
					builder.append("Audio Stream - ").append(audioConfig.getCodec()).append("\n");
				}

			}

			// Remove last \n
			if (builder.length() > 0) {
				// Drops the trailing newline, e.g. network plus video gives "Network TTL -
				// n\nVideo Stream - s" with nothing after the last line.
				builder.setLength(builder.length() - 1);
			}
			((TextView)view.findViewById(R.id.tvCodecSettings)).setText(builder.toString());
		}
	}

	/**
	 * Shows the media status row and its accessory icon, or hides them and puts the
	 * streaming-not-available message in their place.
	 */
	private void setMediaControlsVisible(final boolean visible) {
		final View view = getView();
		if (view != null) {

			if (visible) {
				view.findViewById(R.id.tvMediaCapable).setVisibility(View.GONE);
				view.findViewById(R.id.llMediaStatus).setVisibility(View.VISIBLE);
				view.findViewById(R.id.ivMediaStreamAccessory).setVisibility(View.VISIBLE);
			}
			else {
				view.findViewById(R.id.llMediaStatus).setVisibility(View.GONE);
				view.findViewById(R.id.ivMediaStreamAccessory).setVisibility(View.GONE);
				final TextView streamingNotAvailableTextView = (TextView)view.findViewById(R.id.tvMediaCapable);
				streamingNotAvailableTextView.setText(getString(R.string.streaming_not_available));
				streamingNotAvailableTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Bind the wide band info to the view.
	 * @param view view to bind
	 * @param node node to bind
	 */
	private void bindWidebandInfo(final View view, final Node node) {
		// Active wideband
		final WaveformConfig configuration = node.getConfiguration();

		// A missing configuration or active load shows the placeholder.
		if (configuration == null || configuration.getActiveLoad() == null) {
			((TextView)view.findViewById(R.id.tvActiveWideband)).setText(acquiringText);
		}
		else {
			// A NumberFormatException raised while reading the load is only logged, leaving the
			// field's previous text in place.
			try {
				WideBandLoad wideband = configuration.getActiveLoad().getWideBand();
				((TextView)view.findViewById(R.id.tvActiveWideband)).setText(wideband.getName());
			}
			catch (NumberFormatException e) {
				Log.e(LOG_TAG, "Error", e);
			}
		}
	}

	/**
	 * Deleted nodes are skipped entirely. The model list is checked only once per load, the first
	 * time a model name is present. Later calls, or calls made while the model is still null, go
	 * straight to applyMediaType.
	 */
	private void checkMediaCapability(final Node node) {
		final String nodeModel = node.getName();
		if(!node.isDeleted())
		{

			if (nodeModel != null && !mediaChecked) {

				mediaChecked = true;

				// Hide media controls for unsupported nodes
				if ("TW-400,TW-550-01,TW-610".toUpperCase().contains(nodeModel.toUpperCase())) {
					setMediaControlsVisible(true);
					applyMediaType(node);
				}
				else {
					setMediaControlsVisible(false);
				}
			}
			else {
				applyMediaType(node);
			}
		}
	}

	/**
	 * Bind the network info to the view.
	 * @param view view to bind
	 * @param node node to bind
	 */
	private void bindNetworkInfo(final View view, final Node node) {
		// Hop count is always written as a number. The Wi-Fi fields keep their previous text when
		// the node has no Wi-Fi settings.
		final NodeStatus nodeStatus = node.getStatus();

		((TextView)view.findViewById(R.id.tvRadioIP)).setText(nodeStatus.getIpAddress());
		((TextView)view.findViewById(R.id.tvSubnet)).setText(nodeStatus.getSubnetMask() != null ? nodeStatus.getSubnetMask() : acquiringText);
		RoutingMode netType = nodeStatus.getRoutingMode();
		((TextView)view.findViewById(R.id.tvNetType)).setText(netType != null ? netType.toString() : acquiringText);
		((TextView)view.findViewById(R.id.tvNetworkId)).setText(node.getNetworkId());
		((TextView)view.findViewById(R.id.tvHopCount)).setText(Integer.toString(nodeStatus.getHopCount()));

		final WifiSettings wifiSettings = node.getWifiSettings();
		if (wifiSettings != null) {
			((TextView)view.findViewById(R.id.tvWifiSsid)).setText(wifiSettings.getSsid());
			((TextView)view.findViewById(R.id.tvWifiPassword)).setText(wifiSettings.getPassphrase());

			// The broadcast flag is shown as the yes or no string resource.
			if (wifiSettings.isBroadcastSsid()) {
				((TextView)view.findViewById(R.id.tvWifiSsidVisible)).setText(R.string.yes);
			}
			else {
				((TextView)view.findViewById(R.id.tvWifiSsidVisible)).setText(R.string.no);
			}
		}
	}

	/**
	 * Video capability is checked before audio-video, so a node reporting both is treated as
	 * video. With neither flag set, or any link in the chain null, nothing is requested or bound.
	 */
	private void applyMediaType(final Node node) {

		if (node != null) {
			NodeStatus status = node.getStatus();
			if (status != null) {
				DeviceCapabilities stats = status.getStats();
				if (stats != null) {
					if (stats.getVideoId()) {
						mediaType = DeviceIdType.video_id0;
						applyMediaConfig(node);
					} else if (stats.getAudioVideoId()) {
						mediaType = DeviceIdType.audio_video_id0;
						applyMediaConfig(node);
					}

				}
			}
		}
	}

	/**
	 * firstLoad is cleared before the view check, so if the view is gone the request is skipped
	 * until the next layout load or resume resets the flag.
	 */
	private void applyMediaConfig(final Node node) {
		if (firstLoad) {
			firstLoad = false;
			if (node.getStatus() != null) {
				if (getView() == null ) {
					return;
				}
				// The sensor and media configuration paths are requested together; the answer
				// arrives in mediaResponseListener.
				ArrayList<String> subscriptions = new ArrayList<String>();
				subscriptions.add("sensor/configuration");
				subscriptions.add("media/configuration");
				GalnoNoApplication.getApi().requestNodeInfo(subscriptions, node,
						mediaResponseListener);
			}
		}
		// Binds any media config the node already holds, without waiting for the request to
		// finish.
		if (node.getMediaConfig() != null) {
			bindStreamCodecs(node.getMediaConfig());
		}
	}

	/**
	 * A 200 result carrying the media configuration key redraws the codec fields from the node's
	 * current config. A non-200 result, or any requested key mapped to null, counts as an error
	 * and shows a failure toast.
	 */
	ResultCallback mediaResponseListener = new ResultCallback()
    {

        @Override
        public void onResult(int result, Map<String, Object> data)
        {
        	
        	try{
	            if (result == 200 && data.containsKey("media/configuration"))
	            {
					Node node = GalnoNoApplication.getNode(nodeId);

					if(node.isDeleted()) {
						NodeException ex = new NodeException(ErrorCode.NODE_NO_LONGER_IN_NETWORK);
						ex.putDetail("ACTION", "update view");
						ex.putDetail("NAME", node.getStatus().getAlias());
						throw ex;
					}

					bindStreamCodecs(node.getMediaConfig());
	            }

	            boolean hasErrors = false;

	            if(result == 200) {
	            	for(String id : data.keySet()) {
						if (data.get(id) == null) {
							hasErrors = true;
							break;
						}
					}
	            } else {
	            	hasErrors = true;
	            }


				if(hasErrors)
				{
					// getString throws IllegalStateException when the fragment is no longer
					// attached; catching it here lets a late reply log instead of crashing.
					try {
						Toast.makeText(getActivity(), getString(R.string.failed_get_media), Toast.LENGTH_SHORT).show();
					}
					catch(IllegalStateException exc)
					{
						Log.e(LOG_TAG, "Error", exc);
					}
				}
	            
        } catch (RuntimeException ex) {
            handleError(ex);
        }
        }
    };
	
	
	/**
	 * Runs for each reply to subscribeNodeData. Keys whose value is null are collected only for
	 * the debug log. The node is then reloaded and redrawn whatever the result code, unless it has
	 * been deleted.
	 */
	private ResultCallback statusResponseListener = new ResultCallback()
	{
	
		@Override
		public void onResult(int result, Map<String, Object> data)
		{
			
			try{
				
			boolean hasErrors = false;
			
			Set<String> keysWithErrors = new HashSet<String>();
            // For a non-200 result no keys are examined, so the logged set stays empty.
            if(result == 200) {
            	for(String id : data.keySet()) {
					if (data.get(id) == null) {
						hasErrors = true;
						keysWithErrors.add(id);
					}
				}
            } 

            Log.d(LOG_TAG, "Error retrieving: " + keysWithErrors.toString());

			Node node = GalnoNoApplication.getNode(nodeId);

			if(node.isDeleted()) {
				NodeException ex = new NodeException(ErrorCode.NODE_NO_LONGER_IN_NETWORK);
				ex.putDetail("ACTION", "update view");
				ex.putDetail("NAME", node.getStatus().getAlias());
				throw ex;
			}

			loadNodeStatus(node);
			
		} catch (RuntimeException ex) {
            handleError(ex);
        }
		}
	};

	/**
	 * Updates the activity's ownership state before any view work, then binds the sections in a
	 * fixed order. Any RuntimeException, including one from the MainActivity cast, is logged and
	 * the remaining sections are left as they were.
	 */
	public void loadNodeStatus(final Node node)
	{
		try
		{
			((MainActivity) getActivity()).updateNodeOwnership(node);
			final View view = getView();

			if (view != null) {

				bindNodeInfo(view, node);

				checkMediaCapability(node);

				bindNetworkInfo(view, node);

				bindWidebandInfo(view, node);

				// Update GPS info
				bindGpsInfo(view, node.getPosition());

			}



		} catch (RuntimeException e) {

			Log.e(LOG_TAG, "loadUI: " + e);
		}
	}

    /**
     * Re-inflates the layout into the existing FrameLayout root. The new views hold placeholders
     * until the next status load fills them.
     */
    @Override
    protected void handleConfigurationChanged(Configuration newConfig)
    {
    	loadLayout(LayoutInflater.from(getActivity()), (ViewGroup) getView());
    }

	/**
	 * Resets both media flags and redraws from the last known node data before checking deletion.
	 * A deleted node therefore still shows its old values, and the NodeException then propagates
	 * to the caller of this method.
	 */
	@Override
	protected void handleResume()
	{
		this.firstLoad = true;
		this.mediaChecked = false;

		Node node = GalnoNoApplication.getNode(nodeId);

		loadNodeStatus(node);

		if(node.isDeleted()) {
			NodeException ex = new NodeException(ErrorCode.NODE_NO_LONGER_IN_NETWORK);
			ex.putDetail("ACTION", "update view");
			ex.putDetail("NAME", node.getStatus().getAlias());
			throw ex;
		}

	}

	/**
	 * Reads the node id and the placeholder text here, before any subscription reply can trigger a
	 * binder. Data is requested only for nodes still in the network.
	 */
	@Override
	protected void handleActivityCreated(Bundle savedInstanceState) {
		nodeId = getArguments().getString("nodeId", null);

		acquiringText = getString(R.string.acquiring);

		if(!GalnoNoApplication.getNode(nodeId).isDeleted())
		{
			subscribeNodeData();
		}
	}

	public String getNodeId()
	{
		return nodeId;
	}

    /**
     * Asks the API for the model, subnet, waveform configuration, audio, GPS and Wi-Fi paths.
     * Their reply goes to statusResponseListener, which reloads and redraws the screen.
     */
    public void subscribeNodeData() {
    	ArrayList<String> subscriptions = new ArrayList<String>();
    	subscriptions.add("device/model_number");
    	subscriptions.add("networking/configuration/ip_static/subnet_mask");
    	subscriptions.add("tww/configuration");
    	subscriptions.add("tww/configuration/active_load");
    	subscriptions.add("tww/configuration/command_priority");
    	subscriptions.add("device/headset");
    	subscriptions.add("device/network_audibles");
    	subscriptions.add("pli/min_gps_source");
    	subscriptions.add("device/gps/antenna/power");
        subscriptions.add("device/gps/power");
        subscriptions.add("device/audio/volume");
    	subscriptions.add("device/wifi/configuration");
        Node node = GalnoNoApplication.getNode(nodeId);
    	GalnoNoApplication.getApi().requestNodeInfo(subscriptions, node, statusResponseListener);
    }

    /**
     * Throws NodeException for a deleted node so callers report it the same way as the click
     * listeners do. Otherwise it shows a one-button borderless dialog that the OK button
     * dismisses.
     */
    final void showZeroizeDialog() {

		Node node = GalnoNoApplication.getNode(nodeId);

		if(node.isDeleted()) {
			NodeException ex = new NodeException(ErrorCode.NODE_NO_LONGER_IN_NETWORK);
			ex.putDetail("ACTION", "rekey node");
			ex.putDetail("NAME", node.getStatus().getAlias());
			throw ex;
		}

		final Dialog dialog = new Dialog(getActivity(), R.style.borderless_dialog);
		dialog.setContentView(R.layout.dialog_one_button);

		TextView titleTV = (TextView)dialog.findViewById(R.id.tvTitle);
		titleTV.setText(getString(R.string.dialog_device_zeroized_title));

		TextView messageTV = (TextView)dialog.findViewById(R.id.tvText);
		messageTV.setText(getString(R.string.dialog_zerioized));

		Button okButton = (Button)dialog.findViewById(R.id.btnOk);
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
    

	/**
	 * Returns a bare FrameLayout as the root so loadLayout can clear and re-inflate its contents
	 * on a configuration change without replacing the fragment's view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frameLayout = new FrameLayout(getActivity());

		loadLayout(inflater, frameLayout);

		return frameLayout;
	}
}
