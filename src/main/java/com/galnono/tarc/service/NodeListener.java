package com.galnono.tarc.service;

import com.galnono.tarc.model.Node;

/**
 * node is the unit id, and removal passes only that id.
 */
public interface NodeListener {
	public void onNodeUpdated(String node, Node data);
	public void onNodeRemoved(String node);
}
