/*
 * Callbacks for media streams added to or removed from nodes.
 */
package com.galnono.tarc.service;

import com.galnono.tarc.model.Media;

public interface MediaListener {

	public void onMediaAdded(Media media);
	public void onMediaRemoved(Media media);
}
