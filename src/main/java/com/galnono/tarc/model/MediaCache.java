/*
 * Keeps media reported through onMediaAdded in per-node maps, keyed first by node id and then by
 * media id, and stamps each entry with its arrival time. purgeExpired walks every node group and
 * drops entries whose CachedMedia has expired. For each one it also removes the media from the
 * matching active Node and reports the removal to the optional listener. onMediaRemoved drops a
 * single entry without notifying the listener. Both paths remove a group once it is empty, so a
 * node id with no cached media has no group.
 */
package com.galnono.tarc.model;

import com.galnono.tarc.GalnoNoApplication;
import com.galnono.tarc.service.MediaListener;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
* MediaCache is a cache of Media objects identifiable by keys of the
* form: <nodeId, mediaId>. When a new object is added, it's timestamp 
* is updated. It can be purged to remove old objects. Like the object itself, 
* the caches static timeout period is configurable.  
*
*/
public class MediaCache implements MediaListener {
	
	/**
	 * Static and reassigned by the constructor, so creating any MediaCache resets the map that
	 * every instance shares.
	 */
	private static ConcurrentHashMap<String, ConcurrentHashMap> mediaByGroup;
	public static long timeoutSeconds = 20;
	
	private MediaListener listener = null;
	
	public MediaCache() {
		mediaByGroup = new ConcurrentHashMap<String, ConcurrentHashMap>();
	}
	
	private void purgeGroup(@SuppressWarnings("rawtypes") ConcurrentHashMap group) {
		Iterator<String> iterator = group.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			CachedMedia cm = (CachedMedia) group.get(key);
			Media m = cm != null ? cm.getMedia() : null;
			// Expiry follows CachedMedia's own timeout, and entries holding null media are never
			// purged.
			if (cm != null && m != null && cm.isExpired()) {
				group.remove(key);
				Node node = GalnoNoApplication.getActiveNodes().get(m.getNodeId());
				if (node != null) node.removeMedia(m); 
				if (listener != null) listener.onMediaRemoved(cm.getMedia()); 
			}
		}
	}
	
	public void purgeExpired() {
		Set<String> keys = mediaByGroup.keySet();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()) {
			String groupKey = iterator.next();
			ConcurrentHashMap group = mediaByGroup.get(groupKey);
			if (group != null) {
				purgeGroup(group);
				if (group.isEmpty()) mediaByGroup.remove(groupKey);
			}
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onMediaAdded(Media media) {
		ConcurrentHashMap group = mediaByGroup.get(media.getNodeId());
		CachedMedia cachedMedia = new CachedMedia(media);
		if (group == null) {
			group = new ConcurrentHashMap<String, CachedMedia>();
			mediaByGroup.put(media.getNodeId(), group);
		}
		// Re-adding the same media id replaces the entry and restarts its expiry clock.
		group.put(media.getMediaId(), cachedMedia);
	}
	
	public void setListener(MediaListener listener) {
		this.listener = listener; 
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onMediaRemoved(Media media) {
		String groupKey = media.getNodeId();
		ConcurrentHashMap group = mediaByGroup.get(groupKey);
		if (group != null) {
			String mediaKey = media.getMediaId();
			CachedMedia cm = (CachedMedia) group.get(mediaKey);
			if (cm != null) {
				group.remove(mediaKey);
				if (group.isEmpty()) mediaByGroup.remove(groupKey);
			}
		}
	}
}
