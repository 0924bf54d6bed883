/*
 * Shows a broker web page in an AdvancedWebView and switches between content, loading and error
 * views as page callbacks arrive. onCreate reads the intent extras first, which may rebuild the
 * start URL into a chart URL. It then sets cookies for that URL and loads it behind the loading
 * view. onPageStarted selects loading, onPageFinished selects content unless the error view is
 * showing, and onPageError either shows the error view or steps back to a page whose URL contains
 * an identifier. Fullscreen custom views are laid over the decor view with the system bars hidden,
 * and pause and resume stamp and check a session timer.
 */
package com.garmetor.liteforex.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmetor.liteforex.AppNames;
import com.garmetor.liteforex.MainApp;
import com.garmetor.liteforex.R;
import com.garmetor.liteforex.analytics.DeepLinkHandler;
import com.garmetor.liteforex.base.BaseActivity;
import com.garmetor.liteforex.listeners.DialogActionListener;
import com.garmetor.liteforex.listeners.FullscreenCallback;
import com.garmetor.liteforex.listeners.NavigationCallback;
import com.garmetor.liteforex.support.AppUtils;
import com.garmetor.liteforex.support.DialogHelper;
import com.garmetor.liteforex.support.PrefsStore;
import com.garmetor.liteforex.support.SessionTimer;
import com.garmetor.liteforex.support.ViewSwitcher;
import com.garmetor.liteforex.code.views.AdvancedWebView;
import com.garmetor.liteforex.code.views.LayoutErrorView;

import java.net.URL;
import java.util.List;

public class WebViewActivity extends BaseActivity implements AdvancedWebView.WebViewListener {
    /**
     * Default start address, used when the intent has no "startUrl" extra; readIntentExtras may
     * replace its path and query with a chart link.
     */
    private String startUrl = "https://my.broker.example";
    private List<String> webCookies;
    /**
     * Set while a fullscreen custom view is attached, so onResume hides the system bars again.
     */
    private boolean fullScreenActive = false;
    private String targetSymbol;
    /**
     * Set by a locale-driven reload so the next onPageFinished clears the history, then reset
     * there.
     */
    private boolean clearHistoryOnFinish = false;

    private Animatable progressAnimation;
    /**
     * System UI flags captured before entering fullscreen; zero makes hideCustomView fall back to
     * light status and navigation bars.
     */
    private int savedSystemUiVisibility = 0;

    /**
     * Index 0 holds the page content, 1 the loading view and 2 the error view; onPageFinished
     * treats index 2 as the error state.
     */
    private ViewSwitcher loadingState;
    private AdvancedWebView webView;
    private LayoutErrorView errorView;
    private LinearLayout webViewContainer;

    /**
     * Moves the web view back to the latest history entry at or before the current one whose
     * original URL contains any identifier from AppNames. Nothing happens when the current entry
     * already matches, when the current index is 0, or when no entry matches.
     */
    private void goBackToAllowedPage() {
        if (webView == null) {
            return;
        }

        WebBackForwardList currentStack = webView.copyBackForwardList();
        if (currentStack.getSize() > 0) {
            int offset = 0;

            if (currentStack.getCurrentIndex() > 0) {
                // The nearest allowed page at or before the current one, over every identifier.
                int nearest = -1;
                for (String allowedUrl : AppNames.identifiers) {
                    // Scans downward and stops once it passes a match, so later identifiers can
                    // only raise nearest; e.g. current index 5, with one identifier matching at 2
                    // and another at 4, ends with nearest 4 and an offset of -1.
                    for (int index = currentStack.getCurrentIndex(); index > nearest; --index) {
                        if (currentStack.getItemAtIndex(index).getOriginalUrl().contains(allowedUrl)) {
                            nearest = index;
                        }
                    }
                }

                if (nearest >= 0) {
                    offset = nearest - currentStack.getCurrentIndex();
                }
            }

            // offset is zero or negative here, so this only ever goes back.
            if (offset != 0 && webView.canGoBackOrForward(offset)) {
                webView.goBackOrForward(offset);
            }
        }
    }

    /**
     * Copies cookies, start URL and symbol from the intent. The chart URL is built only when a
     * non-null targetSymbol extra exists; otherwise the user session is cleared and the start URL
     * is kept.
     */
    private void readIntentExtras() {
        try {
            if (getIntent().hasExtra("webCookies")) {
                webCookies = getIntent().getStringArrayListExtra("webCookies");
            }
            if (getIntent().hasExtra("startUrl")) {
                startUrl = getIntent().getStringExtra("startUrl");
            }
            if (getIntent().hasExtra("targetSymbol")) {
                if (getIntent().getStringExtra("targetSymbol") != null) {
                    targetSymbol = getIntent().getStringExtra("targetSymbol");
                } else {
                    MainApp.userSession.clear();
                    return;
                }
            } else {
                MainApp.userSession.clear();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while reading extras also leaves the start URL unrewritten.
            return;
        }

        try {
            startUrl = "https://" + new URL(startUrl).getHost() + "/ru/trading/chart" + "?symbol=" + targetSymbol;
        } catch (Exception ex) {
            // the start URL stays as it is
        }
    }

    /**
     * Bound to the error view's button; the view argument is not used.
     */
    private void reloadStartUrl(View view) {
        webView.clearHistory();
        webView.loadUrl(startUrl);
        loadingState.select(1);
    }

    /**
     * Does nothing for a null or empty list. Each string is set as one cookie for endPoint, which
     * onCreate passes as the possibly rewritten start URL.
     */
    private void setCookies(List<String> cookies, String endPoint) {
        if ((cookies != null) && (cookies.size() > 0)) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            for (String cookieData : cookies) {
                cookieManager.setCookie(endPoint, cookieData);
            }
        }
    }

    /**
     * Requests sticky immersive fullscreen with the status and navigation bars hidden.
     */
    private void hideSystemBars() {
        if (getWindow() == null) {
            return;
        }

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onResumeHook() {
        if (MainApp.isLocaleChanged) {
            // The flag is cleared before the dialog is shown, so later calls show no second dialog
            // for the same change. This includes the call made at the end of every onPageFinished.
            MainApp.isLocaleChanged = false;
            showDialog(DialogHelper.showMessageDialog(this, null, getString(R.string.system_language_has_been_changed), new DialogActionListener() {
                @Override
                public void onConfirm() {
                    if (webView == null) {
                        return;
                    }

                    // On confirm, the current URL is rebuilt for the current language and reloaded
                    // behind the loading view. clearHistoryOnFinish makes the finished load drop
                    // the older history.
                    loadingState.select(1);
                    webView.stopLoading();
                    clearHistoryOnFinish = true;
                    String url = AppUtils.buildLocalizedUrl(webView.getUrl(), AppUtils.getLanguageCode());
                    webView.loadUrl(url);
                }

                @Override
                public void onCancel() {
                }
            }));
        }
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        AppUtils.logLine("## ##############################################");
        AppUtils.logLine("## [WebView page started]");
        AppUtils.logLine("## [URL]: " + url);
        AppUtils.logLine("## ##############################################");

        // Every started URL is passed to DeepLinkHandler before the loading view is selected.
        DeepLinkHandler.handleDeepLink(this, url);

        loadingState.select(1);
        AppUtils.toggleKeyboard(false, true, this);
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        AppUtils.logLine("## ##############################################");
        AppUtils.logLine("## [WebView error]");
        AppUtils.logLine("## [URL]: " + failingUrl);
        AppUtils.logLine("## [CODE]: " + errorCode);
        AppUtils.logLine("## [DESCRIPTION]: " + description);
        AppUtils.logLine("## ##############################################");

        // When shouldShowError returns false, nothing is displayed; loading stops and
        // goBackToAllowedPage steps back instead.
        if (DeepLinkHandler.shouldShowError(this, errorCode, description, failingUrl)) {
            // The title depends on connectivity at the moment of the error.
            if (!AppUtils.isNetworkAvailable()) {
                errorView.setViewTitle(R.string.connection_error);
            } else {
                errorView.setViewTitle(R.string.parse_error);
            }

            loadingState.select(2);
            // A failing URL containing ".js" or ".css" shows the error view but lets the rest of
            // the page keep loading.
            if (!failingUrl.contains(".js") && !failingUrl.contains(".css")) {
                webView.stopLoading();
            }
        } else {
            if (webView != null) {
                webView.stopLoading();
                goBackToAllowedPage();
            }
        }
    }

    @Override
    public void onPageProgress(String url, int progress) {
    }

    @Override
    public void onPageFinished(String url) {
        AppUtils.logLine("## ##############################################");
        AppUtils.logLine("## [WebView page finished]");
        AppUtils.logLine("## [URL]: " + url);
        AppUtils.logLine("## ##############################################");

        // While the error view is showing, a finished load neither signs the user out nor replaces
        // the error with content.
        if (loadingState.getSelectedIndex() != 2) {
            for (String identifier : AppNames.identifiers) {
                // A registration popup, login popup or logout address on any identifier's host
                // clears cookies and PIN data and logs out. The loop still checks the remaining
                // identifiers afterwards.
                if (AppUtils.urlHostContains(url, identifier, "%2Fregistration%2Fpopup") ||
                        AppUtils.urlHostContains(url, identifier, "%2Flogin%2Fpopup") ||
                        AppUtils.urlHostContains(url, identifier, "/logout")) {
                    AppUtils.clearCookies(this);
                    PrefsStore.clearPinData(false);
                    AppUtils.logoutAndExit(this);
                }
            }

            loadingState.select(0);
        }

        if (clearHistoryOnFinish) {
            clearHistoryOnFinish = false;
            webView.clearHistory();
        }

        // Rechecks the locale flag after every finished load, so a pending change also shows its
        // dialog here.
        onResumeHook();
    }

    @Override
    public void onExternalPageRequest(String url) {
    }

    @Override
    public void onDownloadRequested(String url, String userAgent, String contentDisposition, long contentLength, String mimeType, String mimeType2) {
        AppUtils.logLine("## ##############################################");
        AppUtils.logLine("## [WebView onDownloadRequested]");
        AppUtils.logLine("## [URL]: " + url);
        AppUtils.logLine("## ##############################################");

        // A non-null download URL is handed to any app that handles ACTION_VIEW. If none exists,
        // the exception is only logged; either way the content view is then selected.
        if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            loadingState.select(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwarded to the web view after the base class has handled it.
        webView.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // handleBackPress runs only when the web view's onBackPressed returns true; on false the
        // press ends here.
        if (!webView.onBackPressed()) {
            return;
        }

        handleBackPress();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_layout);
        loadingState = new ViewSwitcher();
        // Extras are read before cookies are set and the page loads, so both use the rewritten
        // start URL.
        readIntentExtras();

        webViewContainer = findViewById(R.id.webViewBox);
        webView = new AdvancedWebView(AppUtils.wrapContext(this));
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        webView.setCustomViewCallback(new FullscreenCallback() {
            @Override
            public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // Only FrameLayout custom views are shown. The tag lets hideCustomView find the
                // view again on the decor view.
                if (view instanceof FrameLayout) {
                    view.setTag("fullScreenView");
                    FrameLayout frame = (FrameLayout) getWindow().getDecorView();
                    frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // Saved before hideSystemBars changes the flags, so hideCustomView can restore
                    // them.
                    savedSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                    fullScreenActive = true;
                    hideSystemBars();
                    Toast.makeText(WebViewActivity.this, getString(R.string.exit_full_screen), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void showCustomViewWithOrientation(View view, int requestedOrientation, WebChromeClient.CustomViewCallback customViewCallback) {
                // The requested orientation is ignored.
                showCustomView(view, customViewCallback);
            }

            @Override
            public void hideCustomView() {
                View view = getWindow().getDecorView().findViewWithTag("fullScreenView");
                if (view != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }

                fullScreenActive = false;
                if (savedSystemUiVisibility != 0) {
                    getWindow().getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            }
        });
        // Clearing first leaves exactly one web view in the container.
        if (webViewContainer.getChildCount() > 0) {
            webViewContainer.removeAllViews();
        }
        webViewContainer.addView(webView);

        webView.setListener(this, this);
        setCookies(webCookies, startUrl);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout loadingView = findViewById(R.id.loadingView);
        ImageView progressView = findViewById(R.id.progressView);
        progressAnimation = (Animatable) progressView.getDrawable();
        errorView = findViewById(R.id.errorView);

        errorView.setViewButtonEvent(v -> reloadStartUrl(v));
        // states: 0 - page content, 1 - loading, 2 - error
        loadingState.addView(0, webView);
        // Entering the loading state starts the progress animation and leaving it stops it.
        loadingState.addViewWithListener(1, loadingView, new NavigationCallback() {
            @Override
            public void onBack() {
                progressAnimation.stop();
            }

            @Override
            public void onForward() {
                progressAnimation.start();
            }
        });

        loadingState.addViewWithListener(2, errorView, new NavigationCallback() {
            @Override
            public void onBack() {
                errorView.setViewVisible(false);
            }

            @Override
            public void onForward() {
                errorView.setViewVisible(true);
            }
        });

        // Loading is selected before the first load; onPageFinished later swaps it for content.
        loadingState.select(1);
        webView.loadUrl(startUrl);
    }

    @Override
    public void onDestroy() {
        // The web view is destroyed and detached, and a running animation is stopped, before the
        // base class is destroyed.
        if (webView != null) {
            webView.onDestroy();
        }

        if (webViewContainer != null) {
            webViewContainer.removeAllViews();
        }

        if (progressAnimation != null && progressAnimation.isRunning()) {
            progressAnimation.stop();
        }

        targetSymbol = null;
        progressAnimation = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (webView != null) {
            webView.onPause();
        }

        // Pausing stamps the session start; onResume then asks SessionTimer to check the session.
        SessionTimer.markSessionStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView != null) {
            webView.onResume();
        }

        if (fullScreenActive) {
            hideSystemBars();
        }

        SessionTimer.checkSession(this);
    }
}
