package com.galnono.tarc.service;

public interface CodeMessageListener {
    void onCodeMessage(int code, String message);
}
