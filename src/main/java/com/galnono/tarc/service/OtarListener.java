package com.galnono.tarc.service;

/**
 * OTAR messages arrive as raw strings; key petition denials may be ignored by implementers.
 */
public interface OtarListener {
	public void onKeyPetitionDenied(String data);
	public void onRekeyRequested(String data);
}
