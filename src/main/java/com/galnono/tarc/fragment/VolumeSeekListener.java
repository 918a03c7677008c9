/*
 * Seek bar listener that passes user-made volume changes to a StreamVolumeDialogFragment by
 * storing the progress in the fragment's volume field and then calling the fragment's listener.
 */
package com.galnono.tarc.fragment;

import android.widget.SeekBar;

class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
	final StreamVolumeDialogFragment fragment;
	
	VolumeSeekListener(StreamVolumeDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Changes set by code, or made while no listener is set, leave volume unchanged and notify
		// nobody.
		if ((fragment.listener) != null && fromUser) {
			fragment.volume = progress;
			fragment.listener.onVolumeChanged(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Not used	
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Not used
	}
}
