package com.garmetor.liteforex.listeners;

/**
 * Told when a ViewSwitcher shows its view (forward) or hides it (back).
 */
public interface NavigationCallback {
    void onBack();

    void onForward();
}
