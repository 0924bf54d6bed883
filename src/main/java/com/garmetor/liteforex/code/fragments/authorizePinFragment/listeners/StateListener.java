package com.garmetor.liteforex.code.fragments.authorizePinFragment.listeners;

public interface StateListener {
    /**
     * Shows a message from a string resource, after a shake if asked, and clears the input.
     */
    void showError(int stringResource, boolean shouldShake);
    void showSuccess();

}
