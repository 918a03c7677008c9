/*
 * Handles the resolve result for one service found by a NetworkServiceListener. It logs the
 * resolved details and forwards the service name and host address to the owner's callback only the
 * first time that name resolves in the current session.
 */
package unnamed;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

class ServiceResolveListener implements NsdManager.ResolveListener {
    final NetworkServiceListener owner;

    ServiceResolveListener(NetworkServiceListener owner) {
        this.owner = owner;
    }

    @Override
    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
		Log.d("NetworkServiceListener", "onResolveFailed(" + serviceInfo + ", " + errorCode);	
    }

    @Override
    public void onServiceResolved(NsdServiceInfo serviceInfo) {
	Log.d("NetworkServiceListener", "onServiceResolved(" + serviceInfo + ")");	
	Log.d("NetworkServiceListener", "name == " + serviceInfo.getServiceName());	
	Log.d("NetworkServiceListener", "type == " + serviceInfo.getServiceType());	
	Log.d("NetworkServiceListener", "host == " + serviceInfo.getHost());	
	Log.d("NetworkServiceListener", "port == " + serviceInfo.getPort());	

	// The check-then-add on foundNames keeps a service that is found and resolved more than once
	// from reaching the callback twice.
	if(!owner.foundNames.contains(serviceInfo.getServiceName())) {
            owner.foundNames.add(serviceInfo.getServiceName());
            owner.callback.onServiceFound(serviceInfo.getServiceName(),serviceInfo.getHost().getHostAddress());
        }
    }
}
