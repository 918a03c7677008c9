package com.galnono.tarc.activity;

/**
 * Interface for tracking the states of the UsbTetherTask as it progresses through its task.
 */
public interface TetherStateListener {
	/**
	 * Called on the UI thread, from onProgressUpdate, once per published state.
	 */
	void onStateChanged(TetherState newState);
}
