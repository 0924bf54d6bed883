package com.garmetor.liteforex.code.fragments.authorizePinFragment.listeners;

/**
 * The PIN screen's actions, handed to its presenter.
 */
public interface ErrorListener {
    void onPinCreated(String pin);

    void onPinForgotten();

    void onPinEntered(String pin);
}
