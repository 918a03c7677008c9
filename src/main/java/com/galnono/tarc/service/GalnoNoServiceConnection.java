/*
 * Holds the GalnoNoService obtained when Android binds it. On connection, the IBinder is cast to
 * ServiceBinder, so the bound service must return one. The service is cleared on disconnect, so
 * getService() returns null both before binding and after the service is lost.
 */
package com.galnono.tarc.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class GalnoNoServiceConnection implements ServiceConnection {
    public GalnoNoService getService() { return service; }
    
    @Override
    public void onServiceConnected(ComponentName className, IBinder service){
        this.service = ((ServiceBinder)service).getService();
        connected = true;
        Log.d("TWServiceConnection", "Service Connected");
    }
    
    @Override
    public void onServiceDisconnected(ComponentName className) {
        service = null;
        connected = false;
        Log.d("TWServiceConnection", "Service Disconnected");
    }
    
    private boolean connected;
    private GalnoNoService service;
}
