package com.garmetor.liteforex.callbacks;

/**
 * Receives back-navigation requests. It has no arguments and no result.
 */
public interface ActionListener {
    void onBackRequested();
}
