/*
 * DialogHelper calls onConfirm from the OK button and onCancel from the Cancel button.
 */
package com.garmetor.liteforex.listeners;

public interface DialogActionListener {
    void onConfirm();

    void onCancel();
}
