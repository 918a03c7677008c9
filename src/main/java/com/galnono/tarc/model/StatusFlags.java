package com.galnono.tarc.model;

public class StatusFlags {
	/**
	 * -1.0 is the battery level until one is set; charging and fault start false.
	 */
	private double level = -1.0;
	private boolean charging = false;
	private boolean fault = false;
	
	public double getLevel() {
		return level;
	}
	public void setLevel(double level) {
		this.level = level;
	}
	public void setCharging(boolean charging) {
		this.charging = charging;
	}
	public void setFault(boolean fault) {
		this.fault = fault;
	}
	public boolean isCharging() {
		return charging;
	}
	public boolean isFault() {
		return fault;
	}
}
