package com.garmetor.liteforex.webcallbacks;

/**
 * The login screen's actions, handed to its presenter.
 */
public interface WebViewStateListener {
    void onLoadingToggled(boolean loading);

    void onLoadStarted();

    void onPageMessage(String login, String password);

    void onPageReady();

    void onPageCleared();
}
