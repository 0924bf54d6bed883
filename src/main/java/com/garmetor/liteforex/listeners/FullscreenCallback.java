package com.garmetor.liteforex.listeners;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Full-screen video of a web page: the custom view to show, and when to hide it.
 */
public interface FullscreenCallback {
    void showCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void showCustomViewWithOrientation(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback);

    void hideCustomView();
}
