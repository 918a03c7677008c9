/*
 * Callback that receives a status code together with a message text.
 */
package com.galnono.tarc.service;

public interface CodeMessageListener {
    void onStatus(int code, String message);
}
