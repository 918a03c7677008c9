/*
 * Package-private two-value state, Busy or ReadyForUse, usable only inside this package.
 */
package com.galnono.tarc.fragment;

enum AvailabilityState {
	Busy,
	ReadyForUse,
}
