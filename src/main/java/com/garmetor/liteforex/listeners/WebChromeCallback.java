/*
 * The page events that AdvancedWebView implements: loading finished, loading progress, and a
 * page's file-chooser request, whose ValueCallback must later receive the chosen URIs or null.
 */
package com.garmetor.liteforex.listeners;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public interface WebChromeCallback {
    void onPageLoaded(WebView view, String url);

    void onProgressChanged(WebView view, int progress);

    void onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);
}
