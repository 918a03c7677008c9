/*
 * Turns system volume-change broadcasts into a call on the service's volume listener. The service
 * is held for its lifetime, and its listener is looked up again on each broadcast.
 */
package com.galnono.tarc.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Passes the music stream volume to the service's volume listener whenever the volume changes.
 */
class VolumeReceiver extends BroadcastReceiver {

	final GalnoNoService service;

	VolumeReceiver(GalnoNoService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
			// Read on every broadcast, so clearing the service's listener stops the updates
			// without unregistering this receiver.
			CodeListener listener = service.volumeListener;
			if (listener != null) {
				AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				// The music stream's volume is reported whichever stream's change set off the
				// broadcast.
				listener.onCode(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
			}
		}
	}
}
