/*
 * Callback that receives a single integer code.
 */
package com.galnono.tarc.service;

public interface CodeListener {
    void onCode(int code);
}
