/*
 * Wraps a Media with its creation time so staleness can be checked.
 */
package com.galnono.tarc.model;

public class CachedMedia {
	
	private static final String TAG = CachedMedia.class.getSimpleName();
	private long timestamp;
	public static long timeoutSeconds = 30;
	private Media media;
	
	public CachedMedia(Media m) {
		media = m;
		timestamp = System.currentTimeMillis();
	}
	
	public Media getMedia() {
		return media;
	}
	
	public boolean isExpired() {
		long diff = System.currentTimeMillis() - timestamp;
		// With the 30-second default, an entry 30000 ms old already counts as expired.
		return diff >= (timeoutSeconds * 1000);
	}

}
