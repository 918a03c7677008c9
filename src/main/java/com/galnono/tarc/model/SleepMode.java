package com.galnono.tarc.model;

/**
 * Constant names double as the JSON values read into NodeStatus's sleep_mode field.
 */
public enum SleepMode {
	always_on,
	wake_on_trigger,
	wake_on_wireless;
}
