package com.galnono.tarc.fragment;

/**
 * Callback that receives a new string value when it changes.
 */
public interface NameCallback {
	void onValueChanged(String val);
}
