/*
 * Wraps a web view so a screen sees its pages through one WebViewListener. The constructor turns
 * on JavaScript and installs three forwarders: a chrome client for full-screen video, a web view
 * client for page start, finish and error, and a download listener. Progress and file-chooser
 * requests arrive through the WebChromeCallback methods this class implements. A file pick takes
 * two steps: onShowFileChooser keeps the page's callback and starts the picker, and the screen
 * must pass its result into onActivityResult.
 */
package com.garmetor.liteforex.code.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.garmetor.liteforex.listeners.FullscreenCallback;
import com.garmetor.liteforex.listeners.WebChromeCallback;

/**
 * The app's web view: reports its pages to one WebViewListener, hands full-screen video to a
 * FullscreenCallback and lets its screen (the listener's fragment, else the activity) pick files
 * for the page.
 */
public class AdvancedWebView extends StrongWebView implements WebChromeCallback {

    /**
     * What a screen hears of its page.
     */
    public interface WebViewListener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageError(int errorCode, String description, String failingUrl);

        void onPageProgress(String url, int progress);

        void onPageFinished(String url);

        void onExternalPageRequest(String url);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);
    }

    /**
     * onActivityResult ignores every other request code, so results of the screen's own requests
     * pass by. This code must differ from those codes and fit in 16 bits, as fragment request
     * codes must.
     */
    private static final int REQUEST_CODE_FILE_PICKER = 51426;

    private Activity activity;
    private WebViewListener listener;
    private FullscreenCallback customViewCallback;
    /**
     * The page's pending file chooser. It is set when a chooser opens and cleared once answered,
     * so a second chooser opened before an answer replaces the first.
     */
    private ValueCallback<Uri[]> filePathCallback;

    @SuppressLint("SetJavaScriptEnabled")
    public AdvancedWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebChromeCallback(this);
        // Full-screen video goes straight to customViewCallback without a null check, so
        // setCustomViewCallback must come before a page enters full screen.
        setWebChromeClient(new LoggingWebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                customViewCallback.showCustomView(view, callback);
            }

            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                customViewCallback.showCustomViewWithOrientation(view, requestedOrientation, callback);
            }

            @Override
            public void onHideCustomView() {
                customViewCallback.hideCustomView();
            }
        });
        // Page start, finish and errors go to the listener without a null check, so setListener
        // must come before the first load.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                listener.onPageStarted(url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.onPageError(errorCode, description, failingUrl);
            }
        });
        // URLUtil guesses the file name from the URL, the Content-Disposition and the MIME type;
        // for example, a URL ending in /report.pdf with no disposition gives report.pdf.
        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                listener.onDownloadRequested(url, URLUtil.guessFileName(url, contentDisposition, mimeType),
                        mimeType, contentLength, contentDisposition, userAgent));
    }

    public void setListener(Activity activity, WebViewListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setCustomViewCallback(FullscreenCallback callback) {
        customViewCallback = callback;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        listener.onPageProgress(view.getUrl(), progress);
    }

    @Override
    public void onPageLoaded(WebView view, String url) {
        // The finished page reaches the listener through the web view client.
    }

    @Override
    public void onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        filePathCallback = callback;
        // A fragment listener starts the picker itself, so the result reaches the fragment's
        // onActivityResult rather than the activity's.
        if (listener instanceof Fragment) {
            ((Fragment) listener).startActivityForResult(params.createIntent(), REQUEST_CODE_FILE_PICKER);
        } else {
            activity.startActivityForResult(params.createIntent(), REQUEST_CODE_FILE_PICKER);
        }
    }

    /**
     * Hands the picked files to the page that asked for them, and null when the pick was cancelled.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Acts only on its own request while a chooser is still waiting; any other result is left
        // alone, and a cancelled pick keeps files null.
        if (requestCode == REQUEST_CODE_FILE_PICKER && filePathCallback != null) {
            Uri[] files = null;
            if (resultCode == Activity.RESULT_OK && intent != null) {
                // A multiple pick arrives as ClipData with one item per file, so three files give
                // an array of three; a single pick arrives as the intent's data URI.
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    files = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < files.length; i++) {
                        files[i] = clipData.getItemAt(i).getUri();
                    }
                } else if (intent.getData() != null) {
                    files = new Uri[]{intent.getData()};
                }
            }
            // The page's callback must be answered once for each chooser, with null on cancel, or
            // the page cannot open another; clearing it afterwards stops a later result from being
            // delivered twice.
            filePathCallback.onReceiveValue(files);
            filePathCallback = null;
        }
    }

    /**
     * Goes back in the page history where it can; true when there is none left, so the caller
     * handles back itself.
     */
    public boolean onBackPressed() {
        if (canGoBack()) {
            goBack();
            return false;
        }
        return true;
    }

    public void onDestroy() {
        stopLoading();
        // WebView.destroy expects the view to be out of the view hierarchy, so it is detached
        // first.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        destroy();
    }
}
