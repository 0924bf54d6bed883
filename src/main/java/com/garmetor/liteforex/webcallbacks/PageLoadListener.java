package com.garmetor.liteforex.webcallbacks;

import java.util.List;

/**
 * LoginPresenter's results: a signed-in session, or a message for a field.
 */
public interface PageLoadListener {
    void onLoginSuccess(String login, String password, List<String> cookies, String url);

    void onLoginError(int fieldType, int message);
}
