package com.garmetor.liteforex.code.fragments.authorizePinFragment.listeners;

import java.util.List;

public interface ResultListener {

    void onPinReset();
    void onPinSaved();

    /**
     * Takes the same four values as ResponseListener.onLoginSuccess.
     */
    void onNavigationRequest(String login, String password, List<String> cookies, String url);

}
