/*
 * Each constant names one stage of the USB tether setup; the task records its current stage and
 * publishes each change to a listener.
 */
package com.galnono.tarc.activity;

/**
 * States the UsbTetherTask passes through.
 */
public enum TetherState {
	START_STATE,
	RNDIS_TEARDOWN,
	RNDIS_CREATION,
	DHCP_INITIAL_SETUP,
	DHCP_ROUTE_RULE_SETUP,
	STATIC_ADDR_ROUTE_SETUP,
	DETERMINE_AGENT_IP_ADDRESS,
	AGENT_CONNECTIVITY_CHECK,
	AGENT_CONNECTIVITY_VERIFIED,
	TASK_COMPLETE,
	TASK_ERROR,
	TASK_CANCELLED,
}
