package com.galnono.tarc.fragment;

import android.widget.SeekBar;

import com.galnono.tarc.R;

/**
 * tiltValue is the progress plus the optional Integer offset held in the bar's tag. The displayed
 * text keeps the raw progress, e.g. progress 10 with tag -20 gives tilt -10.
 */
class TiltSeekListener implements SeekBar.OnSeekBarChangeListener {
	final MediaPlayFragment fragment;
	
	TiltSeekListener(MediaPlayFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * The text is set explicitly because a setProgress call from code reaches onProgressChanged
	 * with changed false.
	 */
	public void applyTiltOffset(SeekBar seekBar, int val) {
	    try {
    	    // Set the corrected tilt value
    		Integer offset = (Integer) seekBar.getTag();
    		int corrected = val;
    		if (offset != null) {
    			corrected += offset.intValue();
    		}
    		fragment.tiltValue = corrected;
    		// Set the seek bar position
    		seekBar.setProgress(val);
    		// Update the displayed value
    		fragment.updateValueText(seekBar, val, R.id.tvTiltValue);
    		// Apply the new tilt value
    		fragment.onTiltChanged(seekBar);
	    } catch (RuntimeException e) {
            fragment.handleError(e);
	    }
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int val, boolean changed) {
		// Only changes made by the user update the text
		if (changed) {
			fragment.updateValueText(seekBar, val, R.id.tvTiltValue);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Ignored
	}

	/**
	 * A missing tag counts as offset 0. Tilt is applied only when the touch is released.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	    try {
    		// Set the corrected tilt value
    		int offset;
    		int progress = seekBar.getProgress();
    		Integer offsetObj = (Integer) seekBar.getTag();
    		if (offsetObj != null) offset = offsetObj.intValue(); else offset = 0;
    		fragment.tiltValue = progress + offset;
    		fragment.onTiltChanged(seekBar);
	    } catch (RuntimeException e) {
            fragment.handleError(e);
	    }
	}

}
