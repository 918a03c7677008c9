/*
 * Single-method callback that receives a string each time the value changes.
 */
package com.galnono.tarc.fragment;

/**
 * Callback that receives a new string value when it changes.
 */
public interface ChannelSelectionListener {
	void onValueChanged(String val);
}
