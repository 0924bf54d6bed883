package com.garmetor.liteforex.webcallbacks;

import java.util.List;

/**
 * Where the login screen leads: the main or PIN screen, demo, registration or reset password.
 */
public interface WebNavigationListener {
    void onNavigationRequest(String login, String password, List<String> cookies, String url);

    void onRememberToggled(boolean checked);

    void onDemoRequested();

    void onResetPasswordRequested();

    void onRegistrationRequested();
}
