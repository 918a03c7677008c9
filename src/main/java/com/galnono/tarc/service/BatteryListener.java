package com.galnono.tarc.service;

/**
 * Called once the battery status holds fresh values; no data is passed.
 */
public interface BatteryListener {

	public void onBatteryUpdated();
}
