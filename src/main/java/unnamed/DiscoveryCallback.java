/*
 * Single-method callback that a discovery task calls with its finished DiscoveryResult.
 */
package unnamed;

/**
 * Receives the module discovery result on the UI thread.
 */
public interface DiscoveryCallback {
	void onDiscovery(DiscoveryResult result);
}
