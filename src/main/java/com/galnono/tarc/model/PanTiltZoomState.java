/*
 * Holds the pan, tilt and zoom readings and limits for one controller. Every position and limit is
 * read from and written to the current PanTiltZoomValues object, so setValues swaps all of them at
 * once. Two busy flags sit alongside, and the controller's response callbacks clear them.
 */
package com.galnono.tarc.model;

public class PanTiltZoomState {

	final PanTiltZoomController controller;
	/**
	 * Not final, so it can be replaced. After setValues(null), every position and limit getter
	 * here throws NullPointerException.
	 */
	PanTiltZoomValues   values;

	/**
	 * Runs from the controller's field initializer. It starts with neither operation busy, the
	 * positions null and the limits at the PanTiltZoomValues defaults.
	 */
	public PanTiltZoomState(PanTiltZoomController controller) {
		this.controller = controller;
		this.panTiltBusy = false;
		this.zoomBusy = false;
		this.values = new PanTiltZoomValues();
	}

	public PanTiltZoomValues getValues() {
		return values;
	}

	public void setValues(PanTiltZoomValues values) {
		this.values = values;
	}

	/**
	 * The position setters forward to whichever values object is current when they are called.
	 */
	public void setPanPosition(Integer panPosition) {
		this.values.setPanPosition(panPosition);
	}

	public void setPanTiltBusy(boolean panTiltBusy) {
		this.panTiltBusy = panTiltBusy;
	}

	public void setTiltPosition(Integer tiltPosition) {
		this.values.setTiltPosition(tiltPosition);
	}

	public void setZoomBusy(boolean zoomBusy) {
		this.zoomBusy = zoomBusy;
	}

	private boolean panTiltBusy;
	private boolean zoomBusy;

	/**
	 * When this is true, the controller's goHome throws NodeException and its getPanTilt sends
	 * nothing.
	 */
	public boolean isPanTiltBusy() {
		return panTiltBusy;
	}

	public void setZoomPosition(Integer zoomPosition) {
		this.values.setZoomPosition(zoomPosition);
	}

	public boolean isZoomBusy() {
		return zoomBusy;
	}

	/**
	 * @return the panPosition
	 */
	public Integer getPanPosition() {
		// All three position getters return null until a response has been parsed into the values
		// object.
		return values.getPanPosition();
	}

	/**
	 * @return the tiltPosition
	 */
	public Integer getTiltPosition() {
		return values.getTiltPosition();
	}

	/**
	 * @return the zoomPosition
	 */
	public Integer getZoomPosition() {
		return values.getZoomPosition();
	}

	/**
	 * @return the tiltMin
	 */
	public Integer getTiltMin() {
		return this.getValues().getTiltMin();
	}

	/**
	 * @return the tiltMax
	 */
	public Integer getTiltMax() {
		return this.getValues().getTiltMax();
	}

	/**
	 * @return the panMin
	 */
	public Integer getPanMin() {
		return this.getValues().getPanMin();
	}

	/**
	 * @return the panMax
	 */
	public Integer getPanMax() {
		return this.getValues().getPanMax();
	}

	/**
	 * @return the zoomMin
	 */
	public Integer getZoomMin() {
		return this.getValues().getZoomMin();
	}

	/**
	 * @return the zoomMax
	 */
	public Integer getZoomMax() {
		return this.getValues().getZoomMax();
	}
}
