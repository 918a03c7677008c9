package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.tarc.R;
import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.model.Media;
import com.galnono.tarc.model.Node;
import com.galnono.tarc.model.NodeStatus;
import com.galnono.tarc.model.Position;
import com.galnono.tarc.model.RangingResult;
import com.galnono.tarc.model.DeviceCapabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Custom adapter used to render cards matching tactical nodes. Generates the item views and prepares listeners
 * for the various icons and renders the status of nodes and their streams. Cards provide the ability to launch
 * streams.
 * 
 */
public class NetworkNodeAdapter extends BaseAdapter implements Filterable {

   private static final String TAG = "TARC-NetworkNodesAdptr";
	
	/**
	 * Interface for the action requested by the user when clicking on a stream
	 */
	NodeActionListener actionListener;

	/**
	 * Application context used to get handles to various app resources.
	 */
	Context context;
	
	/**
	 * Node representing the local device.
	 */
	Node localNode;
	
	/**
	 * Custom LayoutInflater to generate views from resources. Used to create cards rendering the remote tactical nodes.
	 */
	private LayoutInflater inflater;
	/**
	 * Mode for the adapter, selecting which nodes are listed and what their subtitle shows.
	 */
	private int filterMode = 0;

	/**
	 * Comparator class used by the adapter to compare node names.
	 */
	Comparator<Node> nodeComparator = new NodeNameComparator();

	/**
	 * Created lazily by getFilter and then reused, so every refresh goes through the same filter
	 * instance and its synchronized methods.
	 */
	private NodeFilter filter;

	/**
	 * List of all nodes in the tactical network.
	 */
	ArrayList<Node> nodes;
	/**
	 * List of nodes actually presented to the user as items in the list.
	 */
	ArrayList<Node> visibleNodes;
	
	/**
	 * Listener to let the user know the media can't be played, when clicking on icons without playable streams.
	 */
    private OnClickListener unavailableClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Let the user know the media can't be played
			Toast.makeText(context, R.string.media_play_unavailable, Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Listener to attach to stream icons that have valid streams for when the user clicks.
	 */
	private OnClickListener actionClickListener = new StreamClickListener();
	
	/**
	 * Listener to attach to the stream icons so the user can request or stop streams on devices.
	 */
	private OnLongClickListener longClickListener = new StreamLongClickListener();

	/**
	 * Create a new NetworkNodeAdapter instance with the given context.
	 * @param context
	 *            Instance of application context we can use to get app resources and manage items.
	 * @param localNode
	 *            Node representing the local device.
	 */
	public NetworkNodeAdapter(Context context, Node localNode) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		nodes = new ArrayList<Node>();
		// Until the first filter result is published, the visible list is the same object as the
		// full list, unsorted. Mode 0 keeps it that way, because its result is the full list
		// itself.
		visibleNodes = nodes;
		this.localNode = localNode;
	}

	/**
	 * Translates the quality of the Node's NTR signal to a valid icon that represents signal quality.
	 * @param quality
	 *            String representing the NTR signal quality. Uses color to represent the quality status.
	 * @return
	 * ID of the resource representing the signal quality of the NTR signal, or null for an unknown quality.
	 */
	private Integer statusIcon(String quality) {
		// Only these five exact, case-sensitive names map to an icon. Any other text returns null
		// and the card hides the indicator. A null quality throws NullPointerException from the
		// string switch.
		Integer icon = null;
		switch (quality) {
		case "Black":
			icon = R.drawable.circle_status_black;
			break;
		case "Red":
			icon = R.drawable.circle_status_red;
			break;
		case "Yellow":
			icon = R.drawable.circle_status_yellow;
			break;
		case "Green":
			icon = R.drawable.circle_status_green;
			break;
		case "Blue":
			icon = R.drawable.circle_status_blue;
			break;
		default:
			break;
		}

		return icon;
	}

	/**
	 * Retrieve a Node representing the remote tactical device at the given position in the list.
	 * @param index
	 *            Index of the Node in the list of visible nodes.
	 * @return
	 *         Node at the specified position.
	 */
	public Node getNode(int index) {
		return this.visibleNodes.get(index);
	}
	
	/**
	 * Configure views inside the cards displaying node information. Associates listeners, generates tags for streams and 
	 * prepares icons representing the device capabilities and associated stream availability.
	 * @param icon
	 *            Icon the sets of parameters refer to.
	 * @param mediaType
	 *            Media type, or action for the icon. Used to look up possible streams for the node
	 *            related to the icon.
	 * @param remoteNode 
	 *            Remote tactical node the icon is associated with to allow requesting streams from that device.
	 * @param position
	 *            Position of the node in the list.
	 * @param imageResEnabled
	 *            ID for resource for icon when the device has resources for it.
	 * @param imageResDisabled
	 *            ID for resource to use when the node has no stream for the media type.
	 * @param clickAction
	 *            Listener for clicking on the icon. Represents the action based on the mediaType e.g. opening the stream in an app.
	 * @param longClickAction
	 *            Listener when the user keeps pressing the icon for an extended period of time. Used to request/stop streams.
	 */
	public void bindStreamIcon(ImageView icon, String mediaType, Node remoteNode,
			int position, int imageResEnabled, int imageResDisabled,
			OnClickListener clickAction, OnLongClickListener longClickAction) {
		// A recycled row may have had this icon set to GONE, so it is made visible again on every
		// bind.
		icon.setVisibility(View.VISIBLE);
		icon.setOnLongClickListener(longClickAction);
		// The tag carries what the listeners need later. A null url means the node has no media of
		// this type, so a long click requests the stream instead of stopping it.
		NodeTag tag = new NodeTag();
		tag.nodeId = remoteNode.getUnitId();
		tag.url = null;
		tag.streamType = mediaType;
		tag.position = position;
		ConcurrentHashMap<String, Media> mediaMap = remoteNode.getMediaMap();
		// The click listener is attached only when media exists. Callers must clear the old
		// listener first, or a recycled row keeps the previous node's action.
		if(mediaMap.containsKey(mediaType)){
			icon.setImageResource(imageResEnabled);
			tag.url = mediaMap.get(mediaType).getUrl(GalnoNoApplication.getRadioAddress());
			icon.setOnClickListener(clickAction);
		} else {
			icon.setImageResource(imageResDisabled);
		}
		icon.setTag(tag);
	}

	/**
	 * Set the nodes to display in the list. Used to set up or update the remote tactical network node representations.
	 * @param localNode
	 * 			Node representing the local device present and making up the tactical network.
	 * @param newNodes
	 *            Map with the node IDs and nodes to display on the list.
	 */
	public void setNodes(Node localNode, ConcurrentHashMap<String, Node> newNodes) {
		this.localNode = localNode;
		// The list object is refilled in place rather than replaced. The visible list is a copy
		// that the filter publishes, so rows change only with its notification.
		synchronized (this) {
			this.nodes.clear();
			this.nodes.addAll(newNodes.values());
		}

		// Filtering runs asynchronously and takes a CharSequence. The mode is passed as its
		// decimal string and parsed back in performFiltering.
		this.getFilter().filter(String.valueOf(this.filterMode));
	}

	/**
	 * Set the Listener to call in to communicate actions on a specific node (requesting or stopping streams) and
	 * perform the available operations on the stream.
	 * @param listener
	 *            Listener called with the appropriate information as part of operations on the stream.
	 */
	public void setActionListener(NodeActionListener listener) {
		this.actionListener = listener;
	}

	/**
	 * View the nodes by a different filter, limiting the nodes shown to a
	 * subset containing the filter parameters.
	 * @param mode
	 *            Mode to present the nodes with. Allows showing just nodes with matching streams, or some information related to the nodes.
	 * 
	 */
	public void setFilterMode(int mode) {
		this.filterMode = mode;
		this.getFilter().filter(String.valueOf(this.filterMode));
	}

	@Override
	public int getCount() {
		return visibleNodes == null ? 0 : visibleNodes.size();
	}

	@Override
	public Filter getFilter() {
		if (this.filter == null) {
			this.filter = new NodeFilter();
		}

		return this.filter;
	}

	@Override
	public Object getItem(int position) {
		return this.getNode(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever the filter reorders the list.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		NodeViewHolder holder;

		if (view == null) {
			view = inflater.inflate(R.layout.list_item_network_node, null);

			holder = new NodeViewHolder(this);

			// Setup the UI components on the view holder
			holder.title = (TextView) view.findViewById(R.id.tvTitle);

			// Center text shows IP and other interesting information
			holder.subtitle = (TextView) view.findViewById(R.id.tvSubtitle);
			holder.ipDevice = (ImageView) view.findViewById(R.id.ivIPDevice);

			holder.triggerOut = (ImageView) view.findViewById(R.id.ivTriggerOut);
			holder.powerOut = (ImageView) view.findViewById(R.id.ivPowerOut);
			holder.snapshot = (ImageView) view.findViewById(R.id.ivSnapshot);
			holder.audioStream = (ImageView) view.findViewById(R.id.ivAudioStream);
			holder.videoStream = (ImageView) view.findViewById(R.id.ivVideoStream);
			holder.audioVideoStream = (ImageView) view.findViewById(R.id.ivAudioVideoStream);
			holder.voiceStream = (ImageView) view.findViewById(R.id.ivVoiceStream);
			holder.key = (ImageView) view.findViewById(R.id.ivKey);
			holder.staleIndicator = (LinearLayout) view.findViewById(R.id.llStaleIndicator);
			holder.connectivity = (ImageView) view.findViewById(R.id.ivNodeConnectivity);

			view.setTag(holder);
		} else {
			holder = (NodeViewHolder) view.getTag();
		}

		Node node = getNode(position);
		if (node != null) {
			NodeStatus status = node.getStatus();

			holder.title.setText(status.getAlias());


			// Light up a block when stale
			try {
				// The stale interval is in seconds. With an interval of 30 and a check-in at time
				// T, the indicator is hidden until T+30000 ms, orange until T+60000 ms, and shows
				// the expired color after that. With an interval of zero or less the indicator is
				// left alone and keeps whatever state a recycled row had.
				if (status.getExpectedUpdatePeriod() > 0) {
					long staleTimeMS = node.getLastCheckin().getTime()
							+ status.getExpectedUpdatePeriod() * 1000;
					long clearTimeMS = node.getLastCheckin().getTime()
							+ status.getExpectedUpdatePeriod() * 1000 * 2;
					long nowInMS = System.currentTimeMillis();
					if (nowInMS <= staleTimeMS) {
						holder.staleIndicator.setVisibility(View.INVISIBLE);
						holder.staleIndicator.setBackgroundColor(context.getResources().getColor(R.color.green));
					} else if (nowInMS <= clearTimeMS) {
						holder.staleIndicator.setVisibility(View.VISIBLE);
						holder.staleIndicator.setBackgroundColor(context.getResources().getColor(R.color.orange));
					} else {
						holder.staleIndicator.setVisibility(View.VISIBLE);
						holder.staleIndicator.setBackgroundColor(context.getResources().getColor(R.color.expired));
					}
				}
			} catch (Exception e) {
				// The exception is logged rather than rethrown, so the rest of the card still
				// binds.
				Log.e(TAG, "Error", e);
			}

			// Bind the NTR quality indicator (if present)
			Integer statusIconId = statusIcon(status.getNtrQuality());
			if (statusIconId != null) {
				holder.connectivity.setVisibility(View.VISIBLE);
				holder.connectivity.setImageResource(statusIconId);
			} else {
				holder.connectivity.setVisibility(View.INVISIBLE);
			}

			// Enable the Zeroize icon (if present)
			holder.key.setVisibility((status.isZeroized()) ? View.VISIBLE
					: View.INVISIBLE);

			// Reset the stream action listeners
			holder.audioStream.setOnClickListener(null);
			holder.videoStream.setOnClickListener(null);
			holder.audioVideoStream.setOnClickListener(null);
			holder.voiceStream.setOnClickListener(null);
			holder.ipDevice.setOnClickListener(null);
			holder.triggerOut.setOnClickListener(null);
			holder.powerOut.setOnClickListener(null);
			holder.snapshot.setOnClickListener(null);

			// Check the remote device capabilities to enable/disable streams
			DeviceCapabilities capabilities = status.getStats();

			// Get the media the node has configured
			ConcurrentHashMap<String, Media> mediaMap = node.getMediaMap();

			// Each media type string must equal a DeviceIdType constant name, because both
			// listeners convert it back with DeviceIdType.valueOf. An icon whose capability is
			// missing is removed with GONE. A capable node without matching media shows the
			// disabled image.
			if (capabilities.getAudioIpId() == true) {
				bindStreamIcon(holder.audioStream, "audio_ip_id0", node, position, R.drawable.tarc_icons_audio_enabled, R.drawable.tarc_icons_audio_disabled, actionClickListener, longClickListener);
			} else {
				holder.audioStream.setVisibility(View.GONE);
			}

			if (capabilities.getVideoId() == true) {
				if (capabilities.getPTZId() == true) {
					bindStreamIcon(holder.videoStream, "video_id0", node, position, R.drawable.tarc_icons_video_ptz_enabled, R.drawable.tarc_icons_video_ptz_disabled, actionClickListener, longClickListener);
				} else {
					bindStreamIcon(holder.videoStream, "video_id0", node, position, R.drawable.tarc_icons_video_enabled, R.drawable.tarc_icons_video_disabled, actionClickListener, longClickListener);
				}
			} else {
				holder.videoStream.setVisibility(View.GONE);
			}

			if (capabilities.getAudioVideoId() == true) {
				if (capabilities.getPTZId() == true) {
					bindStreamIcon(holder.audioVideoStream, "audio_video_id0", node, position, R.drawable.tarc_icons_audio_video_ptz_enabled, R.drawable.tarc_icons_audio_video_ptz_disabled, actionClickListener, longClickListener);
				} else {
					bindStreamIcon(holder.audioVideoStream, "audio_video_id0", node, position, R.drawable.tarc_icons_audio_video_enabled, R.drawable.tarc_icons_audio_video_disabled, actionClickListener, longClickListener);
				}
			} else {
				holder.audioVideoStream.setVisibility(View.GONE);
			}

			if (capabilities.getAudioVoiceChannelId() == true) {
				bindStreamIcon(holder.voiceStream, "audio_voice_channel_id0", node, position, R.drawable.tarc_icons_voice_enabled, R.drawable.tarc_icons_voice_disabled, actionClickListener, longClickListener);
			} else {
				holder.voiceStream.setVisibility(View.GONE);
			}

			if (capabilities.getIpDeviceId() == true) {
				// These icons use the toast listener even when media exists, so a tap never opens
				// anything. A long click still requests or stops the stream.
				bindStreamIcon(holder.ipDevice, "ip_device_id0", node, position, R.drawable.tarc_icons_ip_device_enabled, R.drawable.tarc_icons_ip_device_disabled, unavailableClickListener, longClickListener);
			} else {
				holder.ipDevice.setVisibility(View.GONE);
			}

			if (capabilities.getTriggerOutId() == true) {
				bindStreamIcon(holder.triggerOut, "trigger_out_id0", node, position, R.drawable.tarc_icons_trigger_out_enabled, R.drawable.tarc_icons_trigger_out_disabled, unavailableClickListener, longClickListener);
			} else {
				holder.triggerOut.setVisibility(View.GONE);
			}

			if (capabilities.getPowerOutId() == true) {
				bindStreamIcon(holder.powerOut, "power_out_id0", node, position, R.drawable.tarc_icons_power_out_enabled, R.drawable.tarc_icons_power_out_disabled, unavailableClickListener, longClickListener);
			} else {
				holder.powerOut.setVisibility(View.GONE);
			}

			if (capabilities.getSnapshotId() == true) {
				bindStreamIcon(holder.snapshot, "snapshot_id0", node, position, R.drawable.tarc_icons_snapshot_enabled, R.drawable.tarc_icons_snapshot_disabled, unavailableClickListener, longClickListener);
			} else {
				holder.snapshot.setVisibility(View.GONE);
			}

			// Check the mode and depending on the mode of filter change the description on the bottom
			if (filterMode == 0) {
				// Render the serial number, or acquiring while unknown
				if (status.getSerialNumber() != 0) {
					holder.subtitle.setText(Integer.toString(status.getSerialNumber()));
				} else {
					holder.subtitle.setText(context.getString(R.string.acquiring));
				}
			} else if (filterMode == 1) {

				// Setup the sensor stream list
				String streamList = "";
				if (mediaMap.size() > 0) {
					for (Media media : mediaMap.values()) {
						streamList += media.getDisplayName() + "\n";
					}
				} else {
					streamList = "No Streams";
				}

				// Streams always end with newline, so don't display the last
				// newline
				if (streamList.endsWith("\n")) {
					streamList = streamList.substring(0,
							streamList.length() - 1);
				}

				holder.subtitle.setText(streamList);
			} else if (filterMode == 2) {
				// Render the IP Address in the center of the UI
				holder.subtitle.setText(status.getIpAddress());
			} else if (filterMode == 3) {
				// Mode 3 shows the distance the filter copied from the ranging results. The
				// "Estimated" substring is tested before the exact "Last Valid GPS" match.
				// Coordinates print with four decimals, so 34.123456 shows as 34.1235.
				Position gpsPosition = node.getPosition();
				if (gpsPosition.getSource().contains("Estimated")) {
					// Estimated position
					holder.subtitle
							.setText(String
									.format("%.4f , %.4f \n%.0f meters \n(%s GPS)",
											gpsPosition.getLatitude(),
											gpsPosition.getLongitude(),
											gpsPosition.getDistanceFromSource(),
											gpsPosition.describeSource(false)));
				} else if (gpsPosition.getSource().equalsIgnoreCase(
						"Last Valid GPS")) {
					// Position from the last valid GPS
					holder.subtitle
							.setText(String
									.format("%.4f , %.4f \n%.0f meters \n(Unreliable GPS)",
											gpsPosition.getLatitude(),
											gpsPosition.getLongitude(),
											gpsPosition.getDistanceFromSource()));
				} else if ((gpsPosition.getLatitude() != null)
						&& (gpsPosition.getLongitude() != null)) {
					// Fresh GPS
					holder.subtitle.setText(String.format("%.4f , %.4f \n%.0f meters",
							gpsPosition.getLatitude(), gpsPosition
									.getLongitude(), gpsPosition
									.getDistanceFromSource()));
				} else {
					// No GPS data available - Use Range only
					holder.subtitle.setText(String.format("Acquiring\n%.0f meters",
							gpsPosition.getDistanceFromSource()));
				}
			}

			// This keyed tag sits beside the holder stored with setTag(holder), so getTag() on a
			// recycled view still returns the holder.
			view.setTag(R.string.node_id, node.getUnitId());
		}

		return view;
	}

	/**
	 * Listener class present for the stream icons on the tactic nodes letting users launch
	 * media related to a connected remote tactical device. 
	 */
	private class StreamClickListener implements OnClickListener {
		/**
		 * Launch a stream for the associated tactical node and stream type
		 * @param icon
		 * 			The clicked stream icon, tagged with the node and stream type.
		 */
		@Override
		public void onClick(View icon) {
			// The tap is ignored when no action listener is set.
			if (actionListener != null) {
				DeviceIdType type = null;
				String url = "";
				boolean ptzEnabled = false;
				Node node = localNode;
				if (icon.getTag() instanceof NodeTag) {
					// The stored position is the index at bind time. The node is read from the
					// visible list as it stands when the click happens.
					NodeTag tag = (NodeTag) icon.getTag();
					type = DeviceIdType.valueOf(tag.streamType);
					url = tag.url;
					node = getNode(tag.position);
				}
				// PTZ control is passed as enabled only when the action needs it and the node
				// reports PTZ capability.
				if ((type.supportsVideo() == true)
						&& (node.getStatus().getStats().getPTZId() == true)) {
					ptzEnabled = true;
				}
				actionListener.openStream(type, node.getUnitId(), url, ptzEnabled);
			}
		}
	}
	
	/**
	 * Listen for events where the user is holding a stream icon for a longer period of time.
	 * Send stop stream notifications if the stream is associated with a URL, or a request for
	 * a new stream if there is none.
	 */
	private class StreamLongClickListener implements OnLongClickListener {
		@Override
		public boolean onLongClick(View icon) {
			// Always returns true, so the long press is consumed and no click follows it.
			if (actionListener != null && icon.getTag() instanceof NodeTag){
				NodeTag tag = (NodeTag) icon.getTag();
				if(tag.url != null){
					actionListener.stopStream(DeviceIdType.valueOf(tag.streamType), tag.nodeId);
				} else {
					actionListener.requestStream(DeviceIdType.valueOf(tag.streamType), tag.nodeId);
				}
			}
			return true;
		}

	}
	
	/**
	 * Sorts case-insensitively by alias. If either node lacks a status, both are compared by unit
	 * id instead.
	 */
	private class NodeNameComparator implements Comparator<Node> {
		public int compare(Node left, Node right) {
			int comparison;

			if (left.getStatus() != null && right.getStatus() != null) {
				comparison = String.CASE_INSENSITIVE_ORDER.compare(
						left.getStatus().getAlias(), right.getStatus()
								.getAlias());
			} else {
				comparison = String.CASE_INSENSITIVE_ORDER.compare(
						left.getUnitId(), right.getUnitId());
			}

			return comparison;
		}
	}

	private class NodeFilter extends Filter {

	  @Override
	  protected synchronized FilterResults performFiltering(CharSequence mode) {
		  FilterResults results = new FilterResults();

		  int modeChoice = Integer.parseInt(mode.toString());
		  
		  // Sort a copy of all nodes by name, taken under the lock setNodes refills them with, so
		  // the list shown stays as it is until publishResults swaps it
		  ArrayList<Node> sortedList;
		  synchronized (NetworkNodeAdapter.this) {
			  sortedList = new ArrayList<Node>(nodes);
		  }
		  Collections.sort(sortedList, nodeComparator);

		  ArrayList<Node> filterList = new ArrayList<Node>();

		  if (modeChoice == 0) {
			  results.values = sortedList;
			  results.count = sortedList.size();
		  } else {
			  if (modeChoice == 1) {
					// Filter by streams
					for (Node node : sortedList) {
						DeviceCapabilities capabilities = node.getStatus().getStats();
						if ((capabilities.getAudioIpId() == true)
								|| (capabilities.getAudioVideoId() == true)
								|| (capabilities.getAudioVoiceChannelId() == true)
								|| (capabilities.getVideoId() == true)) {
							filterList.add(node);
						}
					}
				} else if ((modeChoice == 2) || (modeChoice == 3)) {
					// Only list nodes found in the local node's ranging results
					for (Iterator<Map.Entry<String, RangingResult>> iterator = localNode.getCache().getRangingResults()
							.entrySet().iterator(); iterator.hasNext();) {
						Map.Entry<String, RangingResult> current = iterator.next();
						Node candidateNode = GalnoNoApplication.getNode(current.getKey());
						if(candidateNode.isDeleted() == false) {
							// This overwrites the node's stored distance, and the card then
							// displays that value.
							if (modeChoice == 3) {
								// We want to filter by distance so update the node distance
								candidateNode.getPosition().setDistanceFromSource(current.getValue().getDistance());
								}
							filterList.add(candidateNode);
							}
						}
					if (modeChoice == 3) {
						// We need to re-sort the node list by distance.
						Collections.sort(filterList, new DistanceComparator());
						}
				} 

			  results.values = filterList;
			  results.count = filterList.size();
		  }

		  return results;

	  }

	  @Override
	  protected synchronized void publishResults(CharSequence constraint, FilterResults results) {
		  // Runs on the UI thread, so the list swap and the notification happen on the same thread
		  // where getView reads the list.
		  visibleNodes = (ArrayList<Node>) results.values;
		  notifyDataSetChanged();
	  }

	}

	/**
	 * Class used to sort a list of nodes depending on their distance from the local device
	 * if the filter mode should sort it by distance.
	 */
	private class DistanceComparator implements Comparator<Node> {
		/**
		 * Orders nearest first by the sign of the difference. For 120.0 and 80.5 the difference is
		 * 39.5, so the first node sorts after the second. Equal distances return 0.
		 */
		public int compare(Node left, Node right) {
			int comparison;
			Double difference = left.getPosition().getDistanceFromSource() - right.getPosition().getDistanceFromSource();
			if (difference > 0) {
				comparison = 1;
				} else if (difference < 0) {
					comparison = -1;
				} else {
					comparison = 0;
				}
			return comparison;
		}

	}

	/**
	 * Records one icon's binding and is stored as the view tag, where the click and long-click
	 * listeners read it back.
	 */
	private class NodeTag {
		String nodeId;
		String url;
		String streamType;
		int position;
	}

}
