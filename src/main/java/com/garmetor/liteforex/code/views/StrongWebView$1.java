package com.garmetor.liteforex.code.views;

import android.webkit.ConsoleMessage;

import com.garmetor.liteforex.support.AppUtils;

/**
 * Chrome client that also writes console messages to the app log.
 */
class StrongWebView$1 extends StrongWebView.baseWebChromeClient {
    final com.garmetor.liteforex.code.views.StrongWebView outer;

    StrongWebView$1(com.garmetor.liteforex.code.views.StrongWebView owner) {
        owner.super();
        outer = owner;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        AppUtils.logLine("[CONSOLE LOG]: " + consoleMessage.message() + " :: " + consoleMessage.sourceId());
        // The base returns true, so default console logging stays suppressed.
        return super.onConsoleMessage(consoleMessage);
    }
}
