package com.galnono.tarc.fragment;

import android.widget.SeekBar;

import com.galnono.tarc.R;

/**
 * zoomValue is the bar progress plus the optional Integer offset in the bar's tag. Only the raw
 * progress is displayed, e.g. progress 40 with tag 10 gives zoom 50.
 */
class ZoomSeekListener implements SeekBar.OnSeekBarChangeListener {
	final MediaPlayFragment fragment;
	
	ZoomSeekListener(MediaPlayFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * The text is updated here because progress set from code does not count as a user change.
	 */
	public void applyZoomOffset(SeekBar seekBar, int val) {
	    try {
    		// Set the corrected zoom value
    		Integer offset = (Integer) seekBar.getTag();
    		int corrected = val;
    		if (offset != null) {
    			corrected += offset.intValue();
    		}
    		fragment.zoomValue = corrected;
    		
    		// Set the seek bar position
    		seekBar.setProgress(val);
    		// Update the displayed value
    		fragment.updateValueText(seekBar, val, R.id.tvZoomValue);
    		// Apply the new zoom value
    		fragment.onZoomChanged(seekBar);
	    } catch (RuntimeException e) {
            fragment.handleError(e);
	    }
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int val, boolean changed) {
		// Only changes made by the user update the text
		if (changed) {
			fragment.updateValueText(seekBar, val, R.id.tvZoomValue);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Ignored
	}

	/**
	 * A zoom change is only sent once the user lets go of the bar.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	    try {
    		// Set the zoom value
    		int progress = seekBar.getProgress();
    		Integer offsetObj = (Integer) seekBar.getTag();
    		if (offsetObj != null) {
    			progress += offsetObj.intValue();
    		}
    		fragment.zoomValue = progress;
    		fragment.onZoomChanged(seekBar);
	    } catch (RuntimeException e) {
            fragment.handleError(e);
	    }
	}

}
