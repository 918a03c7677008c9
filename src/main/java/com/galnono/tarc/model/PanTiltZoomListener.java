package com.galnono.tarc.model;

/**
 * Client interface contract for the callbacks that drives state changes for the
 * various service values updates for pan tilt and zoom
 * 
 */
public interface PanTiltZoomListener {
	/**
	 * event occurs when the zoom level of the device has changed
	 * 
	 * @param pantiltZoomState
	 *            (the state being changed)
	 * @param zoom
	 *            the zoom position
	 */
	public void onZoomChanged(PanTiltZoomState pantiltZoomState, Integer zoom);

	/**
	 * event occurs when the pan and tilt position of a device has changed
	 * 
	 * @param pantiltZoomState
	 *            (the state being changed)
	 * @param panPosition
	 *            (the pan position)
	 * @param tiltPosition
	 *            the tilt position
	 */
	public void onPanTiltChanged(PanTiltZoomState pantiltZoomState,
			Integer panPosition, Integer tiltPosition);

	/**
	 * event occurs when there is an error attempting to set the zoom position
	 * 
	 * @param errorCode
	 *            the response code
	 * @param detail
	 *            any error detail
	 */
	public void onZoomError(int errorCode, String detail);

	/**
	 * event occurs when there is an error attempting to set the pan/tilt position
	 * 
	 * @param errorCode
	 *            the response code
	 * @param detail
	 *            any error detail
	 */
	public void onPanTiltError(int errorCode, String detail);

}
