/*
 * Reacts to Wi-Fi network state broadcasts once the network reaches the connected state. When the
 * user has enabled the radio-connect preference and the main activity is not open, it first checks
 * whether the access point's BSSID prefix marks a radio. If it does, it launches
 * AskToConnectActivity with a fixed IP. It always ends by sending a local "WifiConnected.INTENT"
 * broadcast to in-app listeners. The Context from onReceive is stored in a field for the helper
 * methods, so they work only after onReceive has set it.
 */
package com.galnono.tarc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.activity.AskToConnectActivity;

public class WifiStateChangeReceiver extends BroadcastReceiver {
	
	private Context context;
	
	private void notifyWifiConnected() {
		Intent intent = new Intent("WifiConnected.INTENT");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	private void checkForRadio(Intent intent) {
		String bssid = intent.getStringExtra("bssid");
		Log.d("TARC-TWWIFIReceiver", "BSSID: " + bssid);
		// Upper-casing the BSSID first makes the prefix match case-insensitive.
		if (bssid != null && bssid.toUpperCase().startsWith("00:1E:3F")) {
			Log.d("TARC-TWWIFIReceiver", "Found Contoso Radio");
            Intent i = new Intent(context, AskToConnectActivity.class);
            i.putExtra("GalnoNoApplication:CONNECT.INTENT.IP.EXTRA", "10.1.0.2");
            // A new task flag is needed because a receiver's context is not an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);			
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
    @Override
    public void onReceive(Context context, Intent intent) {
    	this.context = context;
        String action = intent.getAction();
        Log.d("TARC-TWWIFIReceiver", action);
        if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
        	NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            DetailedState state = info.getDetailedState();
            if (state == DetailedState.CONNECTED) {
            	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            	// The preference defaults to off, so no prompt appears until the user enables it.
            	boolean prefEnabled = preferences.getBoolean("DISPLAY_RADIO_CONNECT_NOTIFICATIONS", false);
        		if (!GalnoNoApplication.isMainActivityOpen() && prefEnabled) {
        			checkForRadio(intent);
        		}
        		notifyWifiConnected();
            }
        }
    }
}
