package com.garmetor.liteforex.webcallbacks;

/**
 * The login screen as its presenter sees it.
 */
public interface ScrollListener {
    void showSuccess();

    void showLoginError(int fieldType, int messageResource);
}
