/*
 * Receives integer status codes; BayeuxClient reports 200, 0, -2 and -3 through it.
 */
package com.galnono.tarc.service;

public interface StatusListener {
	void onStatusChanged(int status);
}
