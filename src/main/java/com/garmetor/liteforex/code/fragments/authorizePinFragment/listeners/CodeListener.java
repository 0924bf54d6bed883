package com.garmetor.liteforex.code.fragments.authorizePinFragment.listeners;

public interface CodeListener {
    /**
     * Receives the entered PIN together with the code.
     */
    void onCodeEntered(String pin, String code);
}
