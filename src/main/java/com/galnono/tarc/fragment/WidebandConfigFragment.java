/*
 * Lists the wideband loads in a node's waveform configuration and shows the current waveform and
 * the default load. handleActivityCreated reads the node id and binds the list view. handleResume
 * shows the overlay, sets busy and calls loadWidebands, which asks the API for the configuration
 * keys. loadCallback hides the overlay, shows a toast on failure and then redraws the list from
 * the node's configuration, even after a failure. Tapping a row opens
 * WidebandConfigDetailsFragment for that position and adds it to the back stack.
 */
package com.galnono.tarc.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.galnono.tarc.R;
import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.model.Node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AnimationAdapter;
import unnamed.AnimationAdapterBuilder;
import unnamed.ErrorCode;
import unnamed.NodeException;
import unnamed.ResultCallback;
import unnamed.WaveformConfig;
import unnamed.WideBandLoad;
import unnamed.WideBandLoadEntry;
import unnamed.WidebandAdapter;

public class WidebandConfigFragment extends BaseFragment {
	/**
	 * True while a load request is pending: handleResume won't start another one, and loadCallback
	 * knows to hide the overlay.
	 */
	boolean busy = false;
	String nodeId;
	private DynamicListView listView;
	private WidebandAdapter adapter;
	private ResultCallback loadCallback 
	    = new ResultCallback() {

        @Override
        public void onResult(int status, Map<String, Object> values) {
            try {
                // A failure is a non-200 status or any key whose value came back null; keys
                // collects the keys with null values.
                boolean fail = false;
                try {
                    // The overlay is hidden before anything else; a NullPointerException, for
                    // example when there is no activity, is only logged.
                    if (busy) { // Hide progress overlay
                        ((MainActivity)getActivity()).hideOverlay();
                        busy = false;
                    }
                } catch (NullPointerException npe) {
                    Log.e("TARC-NetworkConfigFrag", "Error", npe);
                }
            	
            	Set<String> keys = new HashSet<String>();
            	if (status == 200) {
                	for (String key : values.keySet()) {
                		if (values.get(key) == null) {
                			keys.add(key);
                			fail = true;
                		}
                	}
            	} else {
            	    fail = true;
            	}
            	
            	if (fail) {
            	    try {
                        Toast.makeText(getActivity(), 
                            getString(R.string.failed_get_wideband), 
                            Toast.LENGTH_LONG).show();
            	    } catch (IllegalStateException ise) {
            	        Log.e("TARC-NetworkConfigFrag", "Error", ise);
            	    }
            	}
                
                // Even after a failure, the list is drawn from the configuration the node holds; a
                // deleted node raises NodeException, and the outer catch passes it to handleError.
                Node selectedNode = GalnoNoApplication.getNode(nodeId);
                if (selectedNode.isDeleted()) {
                    NodeException e = 
                        new NodeException(ErrorCode.NODE_NO_LONGER_IN_NETWORK);
                    e.putDetail("ACTION", "get wideband information");
                    e.putDetail("NAME", selectedNode.getStatus().getName());
                    throw e;
                }
                WaveformConfig config = selectedNode.getConfiguration();
                showWidebands(config);
            } catch (RuntimeException e) {
                handleError(e);
            }
        }
	};
	
    private AdapterView.OnItemClickListener itemClickListener 
        = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, 
                View view, int position, long id) {
            // The tapped row's position becomes the wideband index of the details fragment.
            WidebandConfigDetailsFragment f = 
                WidebandConfigDetailsFragment.newInstance(nodeId, position);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Replaces the content of flContainer and adds the change to the back stack, so Back
            // returns to this list.
            ft.replace(R.id.flContainer, f, "TARC-WBConfigDetails");
            ft.addToBackStack("TARC-WBConfigDetails");
            ft.commit();
        }
        
    };
	
	public static WidebandConfigFragment newInstance(String id) {
	    WidebandConfigFragment f = new WidebandConfigFragment();
	    Bundle b = new Bundle();
	    b.putString("nodeId", id);
	    f.setArguments(b);
	    return f;
	}
	
	/**
	 * Runs only when a view exists; any NullPointerException, such as a null listView or
	 * configuration, is only logged.
	 */
	private void showWidebands(WaveformConfig config) {
	    try {
        	View view = getView();
        	if (view != null) {
        		// Place wideband names into list adapter  		
        		adapter 
        		    = new WidebandAdapter(this.getActivity(), 
                        config.getWideBands());
        		
        	    // Display the currently selected WaveForm and WideBand load
        		try {
                    List<WideBandLoadEntry> wblEntries = config.getWideBands();
                    // The default load is a string index, so "2" selects entry 2; a null or
                    // non-numeric value makes parseInt throw, and the catch clears both labels.
                    String defaultLoadIndex = config.getDefaultWideBandLoad();
                    WideBandLoad wb = 
                        wblEntries.get(Integer.parseInt(defaultLoadIndex)).getWideBand();
                    TextView textView = (TextView) view.findViewById(R.id.tvWaveForm);
                    textView.setText(config.getDefaultWaveform());
                    textView = (TextView) view.findViewById(R.id.tvWideBand);
                    textView.setText(wb.getName());
        		} catch (NumberFormatException nfe) {
        		    TextView textView = (TextView) view.findViewById(R.id.tvWaveForm);
                    textView.setText("");
                    textView = (TextView) view.findViewById(R.id.tvWideBand);
                    textView.setText("");
                    Log.e("TARC-NetworkConfigFrag", "No wideband load available: " + nfe);
        		}
        		
	            // Decorate the adapter for animation support
	            AnimationAdapterBuilder builder 
	                = new AnimationAdapterBuilder(adapter);
	            builder.setListView(listView);
	            // setInitialDelay(500) is applied only when the builder returns an animation
	            // adapter.
	            AnimationAdapter animAdapter = builder.getAnimationAdapter();
	            if (animAdapter != null) {
	                animAdapter.setInitialDelay(500);
	            }
	            
	            // The builder is set as the list adapter and wraps the WidebandAdapter built
	            // above.
	            listView.setAdapter(builder);
            }
	    } catch (NullPointerException npe) {
            Log.e("TARC-NetworkConfigFrag", "Error", npe);
	    }
	}
	
    /**
     * listView stays null when there is no view yet, and showWidebands would then hit a
     * NullPointerException and log it.
     */
    private void bindListView() {
        View view = getView();
        if (view != null) {
            listView = (DynamicListView)view.findViewById(R.id.dlvWidebands);
            listView.setOnItemClickListener(itemClickListener);
        }
    }
	
	@Override
	protected void handleResume() {
		// Each load starts here with the overlay, also on a return from the background, and
		// loadCallback hides it.
		if (!busy) {	// Show progress overlay
            ((MainActivity)getActivity()).showOverlay();
            busy = true;
            loadWidebands();
        }
	}
	
	@Override
	public void handleActivityCreated(Bundle savedInstanceState) {
	    // getArguments() is null for a fragment not made by newInstance, and this call would then
	    // throw.
	    nodeId = getArguments().getString("nodeId", null);
	    bindListView();
	}
	
	/**
	 * Requests two keys, the configuration and its active load; a deleted node raises
	 * NodeException before any request is sent.
	 */
	public void loadWidebands() {
		ArrayList<String> keys = new ArrayList<String>();
		keys.add("tww/configuration");
		keys.add("tww/configuration/active_load");
		Node selectedNode = GalnoNoApplication.getNode(nodeId);
		if (selectedNode.isDeleted()) {
            NodeException e = 
                new NodeException(ErrorCode.NODE_NO_LONGER_IN_NETWORK);
            e.putDetail("ACTION", "get node information");
            e.putDetail("NAME", selectedNode.getStatus().getName());
            throw e;
		}
		GalnoNoApplication.getApi()
		        .requestNodeInfo(keys, selectedNode, loadCallback);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_node_wideband_config, container, false);
	}

}
