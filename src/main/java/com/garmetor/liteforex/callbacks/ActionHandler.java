/*
 * Declares a handler with one no-argument, no-result method, perform.
 */
package com.garmetor.liteforex.callbacks;

public interface ActionHandler {
    void perform();
}
