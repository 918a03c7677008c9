/*
 * Transport choices, each with an int code from getCode(): Auto is -1 and the others are 0 to 3.
 */
package com.galnono.tarc.fragment;

enum TransportMode {
	Auto(-1),
	RTPbyUDP(0),
	RTPbyTCP(1),
	RTSPoverHTTP(2),
	RTSPoverHTTPS(3);
	
	private final int code;
	
	private TransportMode(int code) {
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
}
