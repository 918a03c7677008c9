package com.galnono.tarc.model;

public class StatusFlags {
	/**
	 * -1.0 is the value until a range is set; both flags start false.
	 */
	private double rangeValue = -1.0;
	private boolean enabled = false;
	private boolean active = false;
	
	public double getRangeValue() {
		return rangeValue;
	}
	public void setRangeValue(double rangeValue) {
		this.rangeValue = rangeValue;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public boolean isActive() {
		return active;
	}
}
