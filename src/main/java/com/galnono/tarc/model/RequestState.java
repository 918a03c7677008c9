/*
 * Holds one Fetcher's busy flag, set before each request and cleared when its response arrives.
 */
package com.galnono.tarc.model;

public class RequestState {
	final Fetcher owner;

	public RequestState(Fetcher owner) {
		this.owner = owner;
		this.busy=false;
	}

	private boolean busy=false;
	
	public void setBusy(boolean busy) {
		this.busy = busy;
	}
	
	public boolean isBusy() {
		return this.busy;
	}

}
