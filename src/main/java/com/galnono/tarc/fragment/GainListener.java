/*
 * Callback interface whose single method receives a new gain value as an int.
 */
package com.galnono.tarc.fragment;

public interface GainListener {
	void onGainChanged(int val);
}
