package com.garmetor.liteforex.webcallbacks;

/**
 * The login screen's actions, handed to its presenter.
 */
public interface WebViewStateListener {
    void onRememberToggled(boolean remember);

    void onDemoClicked();

    void onLoginClicked(String login, String password);

    void onRestorePasswordClicked();

    void onRegistrationClicked();
}
