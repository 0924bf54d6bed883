/*
 * A no-argument action callback for the reset-password screen's presenter.
 */
package com.garmetor.liteforex.core.screens.resetpassword.callback;

public interface PresenterCallback {
    void onAction();
}
