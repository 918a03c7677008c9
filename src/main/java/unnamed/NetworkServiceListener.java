/*
 * Runs DNS-SD network service discovery for one service type through NsdManager. Each found
 * service is passed to a new ServiceResolveListener. Once a service resolves, that listener
 * reports its name and host address to the ServiceCallback, and it reports each service name only
 * once per session. startDiscovery and stopDiscovery bracket a session and reset the set of
 * reported names. The other discovery callbacks only log.
 */
package unnamed;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class NetworkServiceListener implements NsdManager.DiscoveryListener {

	/**
	 * Package-private, like foundNames, because ServiceResolveListener reads both fields directly
	 * to report services and to skip duplicates.
	 */
	ServiceCallback callback;

	private NsdManager nsdManager;
	private String serviceType;
	List<String> foundNames;

	// Constructor
	public NetworkServiceListener(NsdManager nsdService, ServiceCallback serviceCallback, String type) {
		this.nsdManager = nsdService;
		this.serviceType = type;
		this.callback = serviceCallback;
		foundNames = new ArrayList<>();
	}

	private void resolveService(NsdServiceInfo networkServiceInfo) {
		// A new resolve listener is created for each found service, so resolutions running at the
		// same time do not share listener state.
		this.nsdManager.resolveService(networkServiceInfo, new ServiceResolveListener(this));
	}

	public void startDiscovery() {
		// Clearing the names first lets services reported in an earlier session be reported again.
		foundNames.clear();
	    this.nsdManager.discoverServices(this.serviceType, NsdManager.PROTOCOL_DNS_SD, this);
	}
	
	public void stopDiscovery() {
	    this.nsdManager.stopServiceDiscovery(this);
	    foundNames.clear();
	}

	//These next lines will setup the Listener implementation - it is an interface.
	@Override
	public void onDiscoveryStarted(String serviceType) {
		Log.d("NetworkServiceListener", "onDiscoveryStarted");
	}
	
	@Override
	public void onDiscoveryStopped(String serviceType) {
		Log.d("NetworkServiceListener", "onDiscoveryStopped");
	}
	
	@Override
	public void onServiceFound(NsdServiceInfo nsdServiceInfo) {
		Log.d("NetworkServiceListener", "onServiceFound(" + nsdServiceInfo + ")");
		Log.d("NetworkServiceListener", "name == " + nsdServiceInfo.getServiceName());
		Log.d("NetworkServiceListener", "type == " + nsdServiceInfo.getServiceType());
		
		// Found services carry no host or port yet, so they are resolved before anything reaches
		// the callback.
		resolveService(nsdServiceInfo);
	}

	@Override
	public void onServiceLost(NsdServiceInfo serviceInfo) {
		Log.d("NetworkServiceListener", "onServiceLost(" + serviceInfo + ")");		
	}
	
	@Override
	public void onStartDiscoveryFailed(String serviceType, int errorCode) {
		Log.d("NetworkServiceListener", "onStartDiscoveryFailed(" + serviceType + ", " + errorCode);	
	}
	
	@Override
	public void onStopDiscoveryFailed(String serviceType, int errorCode) {
		Log.d("NetworkServiceListener", "onStopDiscoveryFailed(" + serviceType + ", " + errorCode);	
	}
}
