package com.galnono.tarc.fragment;

import android.widget.SeekBar;

import com.galnono.tarc.R;

/**
 * The bar's tag is an optional Integer offset added to the progress to get panValue. The bar and
 * its text show the raw progress, e.g. progress 30 with tag -50 sets pan -20.
 */
class PanSeekListener implements SeekBar.OnSeekBarChangeListener {
	final MediaPlayFragment fragment;
	
	PanSeekListener(MediaPlayFragment fragment) {
		this.fragment = fragment;
	}
	
	/**
	 * setProgress from code reports fromUser false, so the text is updated explicitly here.
	 */
	public void applyPanOffset(SeekBar seekBar, int val) {
	    try {
    		// Set the corrected pan value
    		Integer offset = (Integer) seekBar.getTag();
    		int corrected = val;
    		if (offset != null) {
    			corrected += offset.intValue();
    		}
    		fragment.panValue = corrected;
    		
    		// Set the seek bar position
    		seekBar.setProgress(val);
    		// Update the displayed value
    		fragment.updateValueText(seekBar, val, R.id.tvPanValue);
    		// Apply the new pan value
    		fragment.onPanChanged(seekBar);
	    } catch (RuntimeException e) {
            fragment.handleError(e);
	    }
		
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int val, boolean changed) {
		// Only changes made by the user update the text
		if (changed) {
			fragment.updateValueText(seekBar, val, R.id.tvPanValue);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Ignored	
	}

	/**
	 * Pan is only sent when the drag ends, never while dragging.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	    try {
    		int progress = seekBar.getProgress();
    
    		Integer offset = (Integer) seekBar.getTag();
    		if (offset != null) {
    			progress += offset;
    		}
    		fragment.panValue = progress;
    		// Apply the new pan value
    		fragment.onPanChanged(seekBar);
	    } catch (RuntimeException e) {
            fragment.handleError(e);
	    }
	}	
}
