/*
 * Single-method callback that takes a found service's name and its host address.
 */
package unnamed;

/**
 * Told of each network service found, once per service name.
 */
public interface ServiceCallback {
	void onServiceFound(String name, String hostAddress);
}
