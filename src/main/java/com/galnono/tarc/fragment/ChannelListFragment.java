/*
 * Shows voice channel usage in a list that refreshes every two seconds while the fragment is
 * resumed. onResume shows the activity's overlay if no load is pending and starts the poll
 * runnable. The runnable requests usage only while logged in and connected, then reschedules
 * itself. The callback hides the overlay, then refills the adapter from the parsed response, or
 * clears it and shows a toast on any non-200 status. onPause removes the pending poll.
 */
package com.galnono.tarc.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.galnono.tarc.R;
import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.model.ChannelInfo;
import com.galnono.tarc.model.VoiceChannelStatus;

import unnamed.MapperUtil;
import unnamed.ConfigChangeCallback;
import unnamed.VoiceChannelAdapter;

public class ChannelListFragment extends Fragment {

	private static final String TAG = "TARC-ChannelListFrag";

	public static ChannelListFragment newInstance() {
		return new ChannelListFragment();
	}

	/**
	 * True from resume until the next response arrives; this keeps the overlay from being shown
	 * twice for one pending load.
	 */
	boolean loading = false;
	VoiceChannelAdapter adapter;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_channel_details, container, false);
	}

	private void initAdapter() {
		View myView = getView();
		if (myView == null) {
			return;
		}

		adapter = new VoiceChannelAdapter(getActivity());
		ListView lv = myView.findViewById(R.id.lvVoiceChannels);
		lv.setAdapter(adapter);
	}

	@Override
	public void onPause() {
		// Removes only queued polls; a request already in flight still calls the callback
		// afterwards.
		handler.removeCallbacks(pollRunnable);
		
		super.onPause();
	}



	@Override
	public void onResume() {
		super.onResume();

		if (!loading)
		{
			((MainActivity)getActivity()).showOverlay();
			loading = true;
		}
		
		handler.post(pollRunnable);
	}

	/**
	 * Created with the fragment, so it posts to the looper of the thread that constructs the
	 * fragment.
	 */
	Handler handler = new Handler();
	private Runnable pollRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// Unless logged in and connected the runnable neither fetches nor reschedules itself.
				if (GalnoNoApplication.isLoggedIn() 
						&& GalnoNoApplication.isConnected())
				{
					GalnoNoApplication.getApi().getVoiceChannelUsage(channelListCallback);

					// Rescheduled only after the request is issued; if the call throws, the catch
					// logs the error and polling stops until the next onResume.
					handler.postDelayed(this, 2000);
				}
			} catch (Exception e) {
				Log.e(TAG, "Error", e);
			}
		}
	};

	ConfigChangeCallback channelListCallback = new ConfigChangeCallback() {
		@Override
		public void onResponse(int status, String message) {
			try {
				// A response can arrive after the fragment has detached, when getActivity returns
				// null; the resulting NullPointerException is caught and logged.
				if (loading)
				{
					((MainActivity)getActivity()).hideOverlay();
					loading = false;
				}
			} catch (NullPointerException npe) {
				Log.e(TAG, "Error", npe);
			}
			
			boolean hasError = false;
			
			if (status == 200) {
				VoiceChannelStatus vcs = MapperUtil.parseJsonEntity(message,
						VoiceChannelStatus.class);
				// Sizes the adapter to the reported channel count, then fills in each channel from
				// the list.
				adapter.reset(vcs.getChannelCount());
				for (ChannelInfo ci : vcs.getVoiceChannels()) {
					adapter.putChannel(ci);
				}
			} else {
				adapter.reset(0);
			
				hasError = true;
			}

			if (hasError)
			{
				try
				{
					// getString throws IllegalStateException when the fragment is no longer
					// attached, so the toast is skipped and the error logged.
					Toast.makeText(getActivity(), 
						getString(R.string.error_receiving_channel), 
						Toast.LENGTH_LONG).show();
				}
				catch (IllegalStateException e)
				{
					Log.e(TAG, "Error", e);
				}
			}
		}
	};

}
