package com.garmetor.liteforex.code.fragments.authorizePinFragment.listeners;

import java.util.List;

public interface ResponseListener {
    /**
     * A signed-in session: the credentials, the server's cookies and the main screen's URL.
     */
    void onLoginSuccess(String login, String password, List<String> cookies, String url);

    void onLoginError(int message);
}
