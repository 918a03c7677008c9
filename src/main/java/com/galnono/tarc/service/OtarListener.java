package com.galnono.tarc.service;

/**
 * OTAR messages arrive as raw strings; progress may be ignored by implementers.
 */
public interface OtarListener {
	public void onOtarProgress(String data);
	public void onRekeyRequested(String data);
}
