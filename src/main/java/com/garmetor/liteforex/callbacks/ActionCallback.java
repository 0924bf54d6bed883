/*
 * Declares a callback with one no-argument, no-result method, perform.
 */
package com.garmetor.liteforex.callbacks;

public interface ActionCallback {
    void perform();
}
