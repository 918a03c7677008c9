/*
 * Runnable that writes a volume captured at construction into a DashboardFragment's tvVolume text,
 * and does nothing when the view or that text view is missing.
 */
package com.galnono.tarc.fragment;

import android.view.View;
import android.widget.TextView;

import com.galnono.tarc.R;

class VolumeTextUpdater implements Runnable {
	final DashboardFragment fragment;
	int volume = 0;
	
	VolumeTextUpdater(DashboardFragment fragment, int volume) {
		this.fragment = fragment;
		this.volume = volume;
	}

	@Override
	public void run() {
		View v = fragment.getView();
		if (v != null) {
			TextView tv = (TextView) v.findViewById(R.id.tvVolume);
			if (tv != null) {
				tv.setText(Integer.toString(volume));
			}
		}
	}
}
