package com.garmetor.liteforex.code.fragments.authorizePinFragment.listeners;

public interface StateListener {
    /**
     * No constants for state are defined here; callers decide its values.
     */
    void onStateChanged(int state, boolean alternativeExit);
    void onLoading();

}
