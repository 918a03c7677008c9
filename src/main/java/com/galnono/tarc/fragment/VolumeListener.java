/*
 * Callback interface that receives each new volume value as an int through onVolumeChanged.
 */
package com.galnono.tarc.fragment;

public interface VolumeListener {
	void onVolumeChanged(int val);
}
