/*
 * Receives raw module-info message text from the connection.
 */
package com.galnono.tarc.service;

public interface ModuleInfoListener {
	public void onModuleInfo(String data);
}
