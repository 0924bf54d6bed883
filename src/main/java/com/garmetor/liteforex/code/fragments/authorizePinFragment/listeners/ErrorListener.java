package com.garmetor.liteforex.code.fragments.authorizePinFragment.listeners;

/**
 * Callbacks to show error or warning text, or to cancel.
 */
public interface ErrorListener {
    void onShowError(String s);

    void onCancel();

    void onShowWarning(String s);
}
