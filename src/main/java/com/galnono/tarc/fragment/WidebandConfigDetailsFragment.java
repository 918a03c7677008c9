/*
 * Shows the details of one wideband load from a node's waveform configuration and lets the user
 * make that load the active one. The arguments set by newInstance carry the node id and the list
 * index. handleActivityCreated reads them and binds the apply button, and handleResume fills the
 * text views from the node's configuration. The apply button opens a yes/no dialog, and "yes"
 * calls changeWideband, which shows the activity overlay and asks the API to set the active load
 * index. The answer arrives in changeCallback, which hides the overlay and shows a toast with the
 * result; progressShown links the showing and the hiding of the overlay.
 */
package com.galnono.tarc.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galnono.tarc.R;
import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.model.Node;

import java.util.ArrayList;
import java.util.List;

import unnamed.ConfigChangeCallback;
import unnamed.ErrorCode;
import unnamed.NodeException;
import unnamed.VoiceChannel;
import unnamed.WaveformConfig;
import unnamed.WideBandLoad;
import unnamed.WideBandLoadEntry;

public class WidebandConfigDetailsFragment extends BaseFragment {
	/**
	 * Held in a field so that the No button and changeWideband can dismiss it; each apply click
	 * replaces it with a new dialog.
	 */
	Dialog dialog;
	String nodeId;
	int wbIndex = 0;
	/**
	 * Set when changeWideband shows the overlay and cleared when changeCallback hides it, so each
	 * request shows and hides the overlay once.
	 */
	boolean progressShown = false;
	private View.OnClickListener applyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    try {
    			Node node = GalnoNoApplication.getNode(nodeId);
    			// NodeException must be unchecked to be thrown here, so the catch below gets it: a
    			// deleted node goes to handleError and no dialog opens.
    			if (node.isDeleted()) {
                    NodeException e = 
                        new NodeException(ErrorCode.NODE_NO_LONGER_IN_NETWORK);
                    e.putDetail("ACTION", "configure node");
                    e.putDetail("NAME", node.getStatus().getName());
                    throw e;
    			}
    			WaveformConfig config = GalnoNoApplication.getNode(nodeId).getConfiguration();
    			List<WideBandLoadEntry> entries = config.getWideBands();
    			// wbIndex is the row chosen in the list; an index past the end of the list throws,
    			// and the catch sends that to handleError.
    			WideBandLoad wideband = entries.get(wbIndex).getWideBand();
    			
    			// A fresh dialog is built on every click, with the borderless style and the
    			// two-button layout.
    			dialog = new Dialog(getActivity(), R.style.borderless_dialog);
    			dialog.setContentView(R.layout.dialog_two_buttons);
    			TextView tv = (TextView) dialog.findViewById(R.id.tvTitle);
    			tv.setText("Confirm Wideband Change?");
    			tv = (TextView) dialog.findViewById(R.id.tvText);
    			tv.setText("Change to Wideband: " + wideband.getName());
    			
    			Button leftButton = (Button) dialog.findViewById(R.id.btnCancel);
    			leftButton.setText(getString(R.string.no));
    			leftButton.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					dialog.dismiss();
    				}
    			});
    			
    			Button rightButton = (Button) dialog.findViewById(R.id.btnOk);
    			rightButton.setText(getString(R.string.yes));
    			rightButton.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					// Passes the wbIndex field, which handleActivityCreated read from the
    					// arguments.
    					changeWideband(wbIndex);
    				}
    			});
    			
    			dialog.show();
		    } catch (RuntimeException e) {
                handleError(e);
		    }
		}
	};
	
	/**
	 * Receives the answer to the setActiveLoadIndex request that changeWideband sends.
	 */
	private ConfigChangeCallback changeCallback 
	    = new ConfigChangeCallback() {

        @Override
        public void onResponse(int status, String s) {
            try {
                // fail starts true and is cleared only after a success toast is shown, so an
                // unknown status, or a success toast that throws, ends with the failure toast.
                boolean fail = true;
                try {
                    // The overlay is hidden before any toast; a NullPointerException, for example
                    // when getActivity() returns null, is only logged.
                    if (progressShown) { // Hide progress overlay
                        ((MainActivity)getActivity()).hideOverlay();
                        progressShown = false;
                    }
                } catch (NullPointerException npe) {
                    Log.e("TARC-WBConfigDetails", "Error", npe);
                }
                
            	// Only statuses 200 and 3 count as success; every other status keeps fail set.
            	if (status == 200) {
            		try {
            		    // getString throws IllegalStateException when the fragment is not
            		    // attached; that is logged and fail stays true.
            		    Toast.makeText(getActivity(), 
                            getString(R.string.wideband_changed), 
                            Toast.LENGTH_LONG).show();
            	        fail = false;
            		} catch (IllegalStateException ise) {
            		    Log.e("TARC-WBConfigDetails", "Error", ise);
            		}
                } else if (status == 3) { // Changed, node is on a new network
                    try {
                        Toast.makeText(getActivity(), 
                            getString(R.string.wideband_changed_new_network), 
                            Toast.LENGTH_LONG).show();
                        fail = false;
                    } catch (IllegalStateException ise) {
                        Log.e("TARC-WBConfigDetails", "Error", ise);
                    }
            	}
            	
            	if (fail) {
                    try {
                        Toast.makeText(getActivity(), 
                            getString(R.string.failed_wide_band_change), 
                            Toast.LENGTH_LONG).show();
                    } catch (IllegalStateException ise) {
                        Log.e("TARC-WBConfigDetails", "Error", ise);
                    }
            	}
            } catch (RuntimeException e) {
                handleError(e);
            }
        }
	};
	
	/**
	 * The node id and index go into the arguments Bundle, so they are kept if the framework
	 * recreates the fragment; handleActivityCreated reads them back.
	 */
	public static WidebandConfigDetailsFragment newInstance(String id, int wbIndex) {
	    WidebandConfigDetailsFragment f = new WidebandConfigDetailsFragment();
	    Bundle b = new Bundle();
	    b.putString("nodeId", id);
	    b.putInt("wb", wbIndex);
	    f.setArguments(b);
	    return f;
	}
	
	/**
	 * Dismisses the dialog, shows the overlay unless it is already up, and then sends the request,
	 * whose answer goes to changeCallback.
	 */
	private void changeWideband(int wbIndex) {
		dialog.dismiss();
		
        // Display progress overlay
        if (!progressShown) {
            ((MainActivity)getActivity()).showOverlay();
            progressShown = true;
        }
		
		Node node = GalnoNoApplication.getNode(nodeId);
		GalnoNoApplication.getApi()
		        .setActiveLoadIndex(node, wbIndex, changeCallback);
	}
	
	/**
	 * Joins the entries with newlines: each one gets a trailing newline and the last newline is
	 * cut, so ["A","B"] gives "A\nB" and ["A"] gives "A".
	 */
	private void showLines(TextView v, ArrayList<String> list) {
	    StringBuilder sb = new StringBuilder();
	    for (String s : list) {
	        sb.append(s).append("\n");
	    }
	    final int length = sb.length();
	    // With the length > 1 check, a list holding one empty string keeps its lone newline, and
	    // an empty list gives empty text.
	    if (length > 1) sb.setLength(length - 1);
	    v.setText(sb.toString());
	}
	
	/**
	 * Fills each detail text view from the load; nothing is drawn while the fragment has no view.
	 */
	private void showWidebandInfo(WideBandLoad wband) {
		View content = getView();
		if (content != null) {
    		// Name
    		TextView tv = (TextView) content.findViewById(R.id.tvSelectedWb);
    		tv.setText(wband.getName());
    		// Bandwidth
    		tv = (TextView) content.findViewById(R.id.tvBandWidth);
    		// Bandwidth and center frequency are longs shown as decimal text; the default voice
    		// channel is an int shown the same way.
    		tv.setText(Long.toString(wband.getBandwidth()));
    		// CenterFrequency
    		tv = (TextView) content.findViewById(R.id.tvCenterFrequency);
    		tv.setText(Long.toString(wband.getCenterFrequency()));
    		// Comsec Keyset
    		tv = (TextView) content.findViewById(R.id.tvComsec);
    		tv.setText(wband.getComsecKeyset());
    		// Default Voice Channel
    		tv = (TextView) content.findViewById(R.id.tvDefaultVoiceChannel);
    		tv.setText(Integer.toString(wband.getDefaultVoiceChannel()));
    		// Estimated Max Data Rate
    		tv = (TextView) content.findViewById(R.id.tvDataRate);
    		tv.setText(wband.getEstimatedMaxDataRate());
    		// TransmitPower
    		tv = (TextView) content.findViewById(R.id.tvTransmitPower);
    		tv.setText(wband.getTransmitPower());
    		
    		showLines((TextView) content.findViewById(R.id.tvCommandNetwork),
    		        wband.getCommandNetworkNames());
    
    		showVoiceChannels((TextView) content.findViewById(R.id.tvVoiceChannels),
    		        wband.getVoiceChannels());
		}
	}
	
	/**
	 * Builds one line per channel as "type: name TTL: n", for example "VOICE: Alpha TTL: 5", and
	 * then drops the final newline as showLines does.
	 */
	private void showVoiceChannels(TextView tv, ArrayList<VoiceChannel> vcList) {
	    StringBuilder sb = new StringBuilder();
	    for (VoiceChannel vc : vcList) {
	        sb.append(String.format("%s: %s TTL: %d\n", 
	                vc.getType(), vc.getName(), vc.getTimeToLive()));
	    }
	    final int length = sb.length();
	    if (length > 1) sb.setLength(length - 1);
	    tv.setText(sb.toString());
	}
	
	/**
	 * Attaches applyListener to the apply button once the view exists; handleActivityCreated calls
	 * it.
	 */
	private void bindApplyButton() {
		View content = getView();
		if (content != null) {
			content.findViewById(R.id.btnApplyWideband).setOnClickListener(applyListener);
		}
	}
	
	/**
	 * Draws the details before checking for deletion, so a removed node's last known load stays on
	 * screen while the NodeException leaves this method.
	 */
	@Override
	protected void handleResume() {
		Node selectedNode = GalnoNoApplication.getNode(nodeId);
		WaveformConfig config = selectedNode.getConfiguration();
		List<WideBandLoadEntry> entries = config.getWideBands();
		// Uses the same index rule as the apply click: an index outside the list throws.
		WideBandLoad wideband = entries.get(wbIndex).getWideBand();
		showWidebandInfo(wideband);
		if (selectedNode.isDeleted()) {
            NodeException e = 
                new NodeException(ErrorCode.NODE_NO_LONGER_IN_NETWORK);
            e.putDetail("ACTION", "update view");
            e.putDetail("NAME", selectedNode.getStatus().getName());
            throw e;
		}
	}

	@Override
	protected void handleActivityCreated(Bundle savedInstanceState) {
	    // nodeId falls back to null and wbIndex to 0 when the arguments do not hold them.
	    Bundle parms = getArguments();
	    nodeId = parms.getString("nodeId", null);
	    wbIndex = parms.getInt("wb", 0);
		bindApplyButton();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wideband_details, container, false);
	}

}
