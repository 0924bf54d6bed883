/*
 * Hosts the registration site in a web view that it builds in code, and switches between three
 * panels as the page loads: the page, a loading animation and an error view. onCreate creates the
 * view switcher, and onCreateView then calls initViews, which registers the panels at indexes 0, 1
 * and 2, clears cookies and starts loading the registration URL. The web view callbacks choose the
 * panel: a page start or registration progress shows loading, a finished page shows the page, and
 * an error shows the error panel. For each URL that starts loading, its last path segment either
 * shows or hides the demo button, or closes the screen when it is "login". Full-screen video is
 * attached to the window's decor view, and the earlier system UI flags are kept in fields so that
 * leaving full screen or resuming can restore them.
 */
package com.garmetor.liteforex.core.ui.registration;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garmetor.liteforex.AppNames;
import com.garmetor.liteforex.MainApp;
import com.garmetor.liteforex.R;
import com.garmetor.liteforex.base.BaseFragment;
import com.garmetor.liteforex.callbacks.ActionCallback;
import com.garmetor.liteforex.callbacks.ActionHandler;
import com.garmetor.liteforex.analytics.DeepLinkHandler;
import com.garmetor.liteforex.code.views.AdvancedWebView;
import com.garmetor.liteforex.code.views.LayoutErrorView;
import com.garmetor.liteforex.listeners.DialogActionListener;
import com.garmetor.liteforex.listeners.FullscreenCallback;
import com.garmetor.liteforex.listeners.NavigationCallback;
import com.garmetor.liteforex.support.AppUtils;
import com.garmetor.liteforex.support.DialogHelper;
import com.garmetor.liteforex.support.UrlConfigLoader;
import com.garmetor.liteforex.support.ViewSwitcher;

public class RegistrationWebFragment extends BaseFragment<ActionCallback> implements ActionHandler, AdvancedWebView.WebViewListener {

    private ImageView progressBar;
    private ImageView progressSuccess;
    private Animatable progressAnimation;
    private LinearLayout webViewBox;
    private LinearLayout loadingView;
    private Button demoButton;

    private ViewSwitcher stateManager;
    private LayoutErrorView errorView;
    private AdvancedWebView webView;
    /**
     * Set to true when the language dialog reloads the page, so that the next onPageFinished
     * clears the history exactly once and back navigation cannot reach the page in the old
     * language.
     */
    private boolean languageChanged = false;

    /**
     * Decor view flags captured when full screen opens; zero is treated as nothing saved, and
     * hideCustomView then applies light status and navigation bar flags instead.
     */
    private int savedUiVisibility = 0;
    /**
     * True while a custom view is attached, so that onResume hides the system bars again.
     */
    private boolean fullScreen = false;

    /**
     * Relies on stateManager already existing from onCreate; it ends by selecting the loading
     * panel and starting the first load.
     */
    private void initViews(View view) {
        demoButton = view.findViewById(R.id.demoButton);
        demoButton.setOnClickListener(this::onDemoClick);

        webViewBox = view.findViewById(R.id.webViewBox);
        FrameLayout webViewWrapper = view.findViewById(R.id.webViewWrapper);

        // A view created again gets a new web view, and the one before it is destroyed.
        if (webView != null) {
            webView.onDestroy();
        }
        webView = new AdvancedWebView(AppUtils.wrapContext(getContext()));
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setCustomViewCallback(new FullscreenCallback() {
            @Override
            public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // Only FrameLayout custom views are shown; any other view is ignored, and
                // fullScreen stays false.
                if (view instanceof FrameLayout) {
                    // The tag is how hideCustomView finds this view again inside the decor view.
                    view.setTag("fullScreenView");
                    ((FrameLayout) getActivity().getWindow()
                            .getDecorView())
                            .addView(view, new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT));
                    // Read after the view is added but before hideSystemUi, so the saved value is
                    // the state from before full screen.
                    savedUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
                    fullScreen = true;
                    hideSystemUi();
                    Toast.makeText(getActivity(), getString(R.string.exit_full_screen), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void showCustomViewWithOrientation(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
                // The requested orientation is ignored; the view is shown the same way as in
                // showCustomView.
                showCustomView(view, callback);
            }

            @Override
            public void hideCustomView() {
                View fullscreenView = getActivity().getWindow()
                        .getDecorView()
                        .findViewWithTag("fullScreenView");
                // When no tagged view is found, only the flags are reset.
                if (fullscreenView != null) {
                    ViewParent parent = fullscreenView.getParent();
                    ((ViewGroup) parent).removeView(fullscreenView);
                }
                fullScreen = false;

                // A non-zero saved value is restored as is; zero falls back to the light status
                // and navigation bar flags.
                if (savedUiVisibility != 0) {
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
                } else {
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                }
            }
        });


        // Emptying the wrapper first leaves the new web view as its only child, removing the one
        // destroyed above.
        if (webViewWrapper.getChildCount() > 0) {
            webViewWrapper.removeAllViews();
        }
        webViewWrapper.addView(webView);
        webView.setListener(getActivity(), this);
        // Cookies are cleared every time the view is built, so each registration starts with no
        // earlier session.
        clearCookies(getActivity());
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);


        loadingView = view.findViewById(R.id.loadingView);
        progressBar = view.findViewById(R.id.progressBar);
        progressSuccess = view.findViewById(R.id.progressSuccess);
        progressAnimation = (Animatable) progressBar.getDrawable();


        errorView = view.findViewById(R.id.errorView);
        errorView.setViewButtonEvent(this::onErrorRetry);

        // Panel indexes used throughout the class: 0 is the page, 1 is loading and 2 is the error
        // view.
        stateManager.addView(0, webViewBox);
        // The loading panel starts its animation when it is moved to and stops it when it is left;
        // the null checks matter because onDestroy sets progressAnimation to null.
        stateManager.addViewWithListener(1, loadingView, new NavigationCallback() {
            @Override
            public void onBack() {
                if (progressAnimation != null) {
                    progressAnimation.stop();
                }
            }

            @Override
            public void onForward() {
                if (progressAnimation != null) {
                    progressAnimation.start();
                }
            }
        });
        // The error panel shows or hides its own contents as it is entered or left.
        stateManager.addViewWithListener(2, errorView, new NavigationCallback() {
            @Override
            public void onBack() {
                errorView.setViewVisible(false);
            }

            @Override
            public void onForward() {
                errorView.setViewVisible(true);
            }
        });

        // Loading is shown first; onPageFinished later switches to the page panel.
        stateManager.select(1);
        webView.loadUrl(UrlConfigLoader.getRegistrationUrl());
    }


    /**
     * On demo button clicked
     *
     * @param view button view
     */
    private void onDemoClick(View view) {
        getPresenter().perform();
    }

    /**
     * Reload the registration page from error view
     *
     * @param view button view
     */
    private void onErrorRetry(View view) {
        // History is cleared before the reload, so back from the reloaded page cannot return to
        // the failed one.
        webView.clearHistory();
        webView.loadUrl(UrlConfigLoader.getRegistrationUrl());
        stateManager.select(1);
    }

    private void resetLoadingState() {
        // Runs 250 ms after a page finishes and forces the page panel whatever was selected in
        // between, the error panel included.
        if (stateManager.getSelectedIndex() != 0) {
            stateManager.select(0);
        }
    }

    private void hideSystemUi() {
        // Without a window there are no flags to set, so nothing is done.
        if (getActivity().getWindow() == null) {
            return;
        }

        // Hides both the status and navigation bars; with the sticky immersive flag a swipe shows
        // them only for a while.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Open custom URL in external (not app based) viewer
     *
     * @param url target url
     */
    private void openInExternalViewer(final String url) {
        // No intent is started once the hosting activity is gone.
        if (!isActivityAlive()) {
            return;
        }
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(Uri.parse(url));
        startActivity(viewIntent);
    }

    private void clearCookies(Context context) {
        // API 22 and later remove cookies asynchronously (the null callback ignores the result)
        // and flush them to storage; older versions wrap the removal in CookieSyncManager start,
        // stop and sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    public void showLanguageChangedDialog() {
        // The app-wide flag is consumed here, before the dialog opens, so that later page finishes
        // do not show the dialog again.
        if (!MainApp.isLocaleChanged) {
            return;
        }
        MainApp.isLocaleChanged = false;
        showDialog(DialogHelper.showMessageDialog(getContext(), null, getString(R.string.system_language_has_been_changed),
                new DialogActionListener() {
                    @Override
                    public void onConfirm() {
                        if (RegistrationWebFragment.this.webView == null) {
                            return;
                        }
                        RegistrationWebFragment.this.stateManager.select(1);
                        // The current load is stopped and languageChanged is set before loading
                        // the localized version of the current URL, so that the finish of that
                        // load clears the history.
                        RegistrationWebFragment.this.webView.stopLoading();
                        RegistrationWebFragment.this.languageChanged = true; // Reset state one time
                        RegistrationWebFragment.this.webView.loadUrl(AppUtils.buildLocalizedUrl(RegistrationWebFragment.this.webView.getUrl(), AppUtils.getLanguageCode()));
                    }

                    @Override
                    public void onCancel() {

                    }
                }));
    }

    public boolean hasPresenter() {
        return getPresenter() != null;
    }

    @Override
    public void perform() {
        // Swaps the spinning progress image for the success image inside the loading panel.
        progressBar.setVisibility(View.GONE);
        progressSuccess.setVisibility(View.VISIBLE);
    }


    // Page started loading
    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        AppUtils.logLine("## ##############################################");
        AppUtils.logLine("## [WebView page started]");
        AppUtils.logLine("## [URL]: " + url);
        AppUtils.logLine("## ##############################################");

        // Each started URL is offered to the deep link handler before any panel change.
        DeepLinkHandler.handleDeepLink(getContext(), url);

        stateManager.select(1);
        AppUtils.toggleKeyboard(false, true, getContext());
        // Only the last path segment is checked below, and only when there is at least one
        // segment.
        String[] segments = AppUtils.getUrlPathSegments(url);

        if (segments != null && segments.length > 0) {
            // A "login" page closes this screen; the demo button check below still runs
            // afterwards.
            if (segments[segments.length - 1].equals("login")) {
                removeFragment();
            }

            if (demoButton != null) {
                // An exact "registration" segment or one that contains "client-agreement" shows
                // the button: for example, ".../en/registration" shows it and
                // ".../en/registration/step2" hides it.
                if (segments[segments.length - 1].equals("registration") || segments[segments.length - 1].contains("client-agreement")) {
                    if (demoButton.getVisibility() != View.VISIBLE) {
                        demoButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (demoButton.getVisibility() != View.GONE) {
                        demoButton.setVisibility(View.GONE);
                    }
                }
            }

        }
    }

    // Page failed to load
    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        AppUtils.logLine("## ##############################################");
        AppUtils.logLine("## [WebView error]");
        AppUtils.logLine("## [URL]: " + failingUrl);
        AppUtils.logLine("## [CODE]: " + errorCode);
        AppUtils.logLine("## [DESCRIPTION]: " + description);
        AppUtils.logLine("## ##############################################");

        // Only net::ERR_FAILED on a URL that contains ".pdf" is handled separately: the
        // registration page reloads, the PDF opens in an external viewer through its encoded URL,
        // and the error panel is skipped.
        switch (description) {
            case "net::ERR_FAILED":
                if (failingUrl.contains(".pdf")) {
                    webView.stopLoading();
                    webView.loadUrl(UrlConfigLoader.getRegistrationUrl());
                    openInExternalViewer("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(failingUrl));
                    return;
                }
                break;
        }

        // The error title depends on whether the network is available when the error arrives.
        if (!AppUtils.isNetworkAvailable()) {
            errorView.setViewTitle(R.string.connection_error);
        } else {
            errorView.setViewTitle(R.string.parse_error);
        }
        stateManager.select(2);
        // Failed scripts or stylesheets still show the error panel but do not stop the rest of the
        // page from loading.
        if (!failingUrl.contains(".js") && !failingUrl.contains(".css")) {
            webView.stopLoading();
        }
    }

    // External page requested
    @Override
    public void onExternalPageRequest(String url) {
        AppUtils.logLine("## ##############################################");
        AppUtils.logLine("## [WebView onExternalPageRequest]");
        AppUtils.logLine("## [URL]: " + url);
        AppUtils.logLine("## ##############################################");
    }

    // Shows the loading state for registration URLs
    @Override
    public void onPageProgress(String url, int progress) {
        if (!isActivityAlive()) {
            return;
        }
        if (stateManager != null) {
            // Only URLs matched against AppNames.identifiers and "/registration" switch to
            // loading, and only when the error panel is not already showing.
            if (AppUtils.urlHostContainsAny(url, AppNames.identifiers, "/registration")) {
                if (stateManager.getSelectedIndex() != 2) { // If current state is not an error state
                    stateManager.select(1);
                }
            }
        }
    }

    // Page finished loading
    @Override
    public void onPageFinished(String url) {
        AppUtils.logLine("## ##############################################");
        AppUtils.logLine("## [WebView page finished]");
        AppUtils.logLine("## [URL]: " + url);
        AppUtils.logLine("## ##############################################");
        // The error panel stays after a finish; otherwise the page is shown, and resetLoadingState
        // selects it again 250 ms later in case a late callback brought loading back.
        if (stateManager.getSelectedIndex() != 2) { // If current state is not an error state
            stateManager.select(0);
            new Handler().postDelayed(this::resetLoadingState, 250);
        }
        // Clears the history only once, after the reload that the language dialog started.
        if (languageChanged) {
            languageChanged = false;
            webView.clearHistory();
        }
        // Checked after every finished page, so a locale change is noticed on the next load.
        showLanguageChangedDialog();
    }

    // Download requested
    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
        AppUtils.logLine("## ##############################################");
        AppUtils.logLine("## [WebView onDownloadRequested]");
        AppUtils.logLine("## [URL]: " + url);
        AppUtils.logLine("## ##############################################");

        // Null URLs are ignored; when no app can open the URL, the exception is only printed, and
        // the page panel is selected in both cases.
        if (url != null) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setData(Uri.parse(url));
            try {
                startActivity(viewIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            stateManager.select(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passed on to the web view after the fragment's own handling.
        webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once for each fragment instance, before onCreateView, because initViews
        // registers its panels on it.
        stateManager = new ViewSwitcher();
        MainApp.logEvent("registration_activity");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_authorize_web_registration, container, false);

        initViews(view);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys the web view and stops the animation; setting progressAnimation to null makes
        // the loading panel callbacks skip it.
        if (webView != null) {
            webView.onDestroy();
        }
        if (webViewBox != null) {
            webViewBox.removeAllViews();
        }
        if (progressAnimation != null && progressAnimation.isRunning()) {
            progressAnimation.stop();
        }
        progressAnimation = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
        // The keyboard is hidden whenever the fragment pauses.
        AppUtils.toggleKeyboard(false, true, getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Full screen survives a pause, so the bars are hidden again here.
        if (fullScreen) {
            hideSystemUi();
        }
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Closes this screen unless a page is loading or the web view check fails
     */
    public void handleBackPress() {
        // Back presses are ignored while the loading panel is shown.
        if (stateManager.getSelectedIndex() == 1) { // If currently loading
            return;
        }
        // The fragment is removed only when the web view's onBackPressed returns true.
        if (!webView.onBackPressed()) {
            return;
        }
        removeFragment();
    }
}
