package com.galnono.tarc.fragment;

// FRAGMENT SPECIFIC STATE
enum ConnectionState {
	/**
	 * Fragment-local state; Connecting lies between NotConnected and Connected.
	 */
	NotConnected,
	Connecting,
	Connected,
}
