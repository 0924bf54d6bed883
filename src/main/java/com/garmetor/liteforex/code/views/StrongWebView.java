/*
 * A WebView whose nested chrome clients pass page progress and file-chooser requests to one
 * WebChromeCallback set by setWebChromeCallback. The listener may be null or replaced at any time,
 * since each callback reads the field when it fires. baseWebChromeClient swallows console
 * messages, and LoggingWebChromeClient writes each one to the app log before doing the same.
 */
package com.garmetor.liteforex.code.views;

import android.content.Context;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.garmetor.liteforex.listeners.WebChromeCallback;
import com.garmetor.liteforex.support.AppUtils;

public class StrongWebView extends WebView {

    public void setErrorsResourceFilter(String[] filters) { }

    public void setErrorsDomainFilter(String[] filters) { }

    class baseWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);

            // With no original URL yet, no listener call is made at all, even at 100.
            String uri = view.getOriginalUrl();
            if (uri == null) return;

            // At 100, onPageLoaded is sent instead of onProgressChanged, so listeners never see
            // progress 100.
            if (progress == 100) {
                if (listener != null) {
                    listener.onPageLoaded(view, uri);
                }
            } else {
                if (listener != null) {
                    listener.onProgressChanged(view, progress);
                }
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (listener != null) {
                listener.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }
            // True claims the chooser, so filePathCallback must be invoked later, with null on
            // cancel; without a listener nothing would invoke it, so the chooser is not claimed.
            return listener != null;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning true marks the message as handled, so WebView does not log it itself.
            return true;
        }
    }

    class LoggingWebChromeClient extends baseWebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // The message and its source id are logged; calling super then returns true, so the
            // message still goes no further.
            AppUtils.logLine("[CONSOLE LOG]: " + consoleMessage.message() + " :: " + consoleMessage.sourceId());
            return super.onConsoleMessage(consoleMessage);
        }
    }

    private WebChromeCallback listener;

    public void setWebChromeCallback(WebChromeCallback listener) {
        this.listener = listener;
    }

    protected StrongWebView(Context context) {
        super(context);
    }


}
