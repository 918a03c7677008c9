package com.galnono.tarc.service;

import com.galnono.tarc.model.Node;

/**
 * Both callbacks get the node's unit id; removal passes only that id.
 */
public interface NodeListener {
	public void onNodeUpdated(String unitId, Node node);
	public void onNodeRemoved(String unitId);
}
