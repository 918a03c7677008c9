/*
 * Wraps a Guava cache so callers write with put and read through a ConcurrentMap view.
 */
package unnamed;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * Map whose entries expire 60 s after they were last written, kept in a Guava cache.
 */
public class ModelMap<K, V> {

	private final Cache<K, V> cache = CacheBuilder.newBuilder().expireAfterWrite(60L, TimeUnit.SECONDS).build();

	/**
	 * Live view of the entries that have not expired.
	 */
	public ConcurrentMap<K, V> getMap() {
		// Both getters return this same live view. Changes made through it reach the cache, and a
		// repeated put restarts an entry's 60 s.
		return cache.asMap();
	}

	public ConcurrentMap<K, V> getRangingResults() {
		return cache.asMap();
	}

	public void put(K key, V value) {
		cache.put(key, value);
	}
}
