/*
 * A no-argument action callback for the reset-password screen's model.
 */
package com.garmetor.liteforex.core.screens.resetpassword.callback;

public interface ModelCallback {
    void onAction();
}
