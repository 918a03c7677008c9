/*
 * Runs a bound service that, when the module is installed, sets itself up on its first start
 * command. It creates an audio-focus listener, fetches the AudioManager and starts one
 * MicStreamThread. The static instance marks that setup as done, so later start commands skip it
 * until onDestroy clears instance and asks the worker to stop. setPttEnabled records the
 * push-to-talk flag and, once the AudioManager exists, requests music-stream focus.
 */
package com.galnono.tarc.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.util.Log;

import unnamed.ModuleLicenseChecker;

public class TwtModuleService extends Service {
	private MicStreamThread worker = null;
	static final String TAG = "TARC-"+TwtModuleService.class.getSimpleName();
	/**
	 * Non-null only between a setting-up onStartCommand and onDestroy.
	 */
	static TwtModuleService instance = null;
	
	boolean pttEnabled = false;
	
	/**
	 * Focus is requested on every call, for both true and false, and only after onStartCommand has
	 * fetched the AudioManager.
	 */
	public void setPttEnabled(boolean enable){
		Log.d(TAG,"PTTEnable is "+enable);
		pttEnabled = enable;
		if(this.audioManager != null){
			this.audioManager.requestAudioFocus(this.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
	}
	
	private AudioManager.OnAudioFocusChangeListener focusListener;
	
	private final IBinder binder = new TwtServiceBinder(this);
	
	AudioManager audioManager;

	@Override
	public IBinder onBind(Intent intent) {
		
		return binder;
	}

	/**
	 * Left empty, so binding alone starts no worker; setup waits for a start command.
	 */
	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {

		
		Log.v(TAG,"onDestroy called");
		instance = null;
		
		if(worker != null){
			// Only a stop request; the thread is not joined, so it may still be running when
			// onDestroy returns.
			worker.requestStop();
			worker = null;
		}

		audioManager = null;
		focusListener = null;

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY for when nothing was set up. START_STICKY is returned only by the start
		// that creates the worker.
		int ret = START_NOT_STICKY;
		if( ModuleLicenseChecker.checkModuleInstalled(this)){
			
			if(instance == null){
	
				
				// The listener only logs focus losses; gains and other changes are ignored.
				focusListener = new AudioManager.OnAudioFocusChangeListener(){
		    		@Override
					public void onAudioFocusChange(int focusChange) {
						switch(focusChange) {
						case AudioManager.AUDIOFOCUS_LOSS:
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
						case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				        	
				        	if(audioManager != null){
				        		Log.v(TAG,"onAudioFocusChange loss event");
				        	}else{
				        		Log.e(TAG,"lost audio focus no audio manager");
				        	}
							break;
						}
					}
		    	};
		    	
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				
				if(worker == null){
					worker = new MicStreamThread(this);
					worker.start();
				}
					
				instance = this;
				ret = START_STICKY;
			}
		}
			
	    return ret;
	}
}
