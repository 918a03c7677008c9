package com.galnono.tarc.service;

/**
 * Called once the registry holds fresh battery values; no data is passed.
 */
public interface BatteryListener {

	public void onBatteryUpdated();
}
