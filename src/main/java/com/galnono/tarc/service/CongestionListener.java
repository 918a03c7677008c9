package com.galnono.tarc.service;

import com.galnono.tarc.model.ReportCollection;

/**
 * networkLoad is the percentage computed in updateCongestion, capped at 100 there.
 */
public interface CongestionListener {

	/**
	 * Receives a module info report
	 */
	public void onModuleInfoReceived(ReportCollection modInfo);
	
	/**
	 * Reports raw congestion info
	 */
	public void onCongestionChanged(int networkLoad);
	
	/**
	 * Issues system notification info
	 */
	public void onCongestionNotified(int networkLoad);
}
