/*
 * The reset-password view's single hook: showing its success state.
 */
package com.garmetor.liteforex.core.screens.resetpassword.callback;

public interface ViewCallback {
    void showSuccessView();
}
