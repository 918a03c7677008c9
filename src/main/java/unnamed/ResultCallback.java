/*
 * Receives a status code and a result map; the map is null on every failure path in the
 * encapsulation client.
 */
package unnamed;

import java.util.Map;

public interface ResultCallback {
	public void onResult(int code, Map<String, Object> results);
}
