package com.garmetor.liteforex.callbacks;

/**
 * Receives demo-screen requests. It has no arguments and no result.
 */
public interface ActionListener {
    void onDemoRequested();
}
