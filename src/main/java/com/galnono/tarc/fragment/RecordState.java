/*
 * Package-private two-value recording state, NotRecording or RecordStarted, for this package only.
 */
package com.galnono.tarc.fragment;

enum RecordState {
	NotRecording,
	RecordStarted,
}
