/*
 * Reports a subscription outcome as a status code and message.
 */
package com.galnono.tarc.service;

public interface SubscriptionListener {

	public void onSubscriptionResult(int status, String message);
}
