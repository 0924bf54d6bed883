package com.garmetor.liteforex.code.fragments.authorizePinFragment.listeners;

public interface CodeListener {
    /**
     * Signs in with the login and password.
     */
    void login(String login, String password);
}
