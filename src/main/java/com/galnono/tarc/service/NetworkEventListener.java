/*
 * Receives raw JSON text for node, link and change events.
 */
package com.galnono.tarc.service;

public interface NetworkEventListener {
	public void onNodeUpdated(String data);
	public void onNodeRemoved(String data);
	public void onLinkAdded(String data);
	public void onChangeDetected(String data);
	
}
