/*
 * Shows a password-reset web page in a WebView built in code, and switches one of three views
 * through a ViewSwitcher: 0 for page content, 1 for loading, 2 for error. The WebView listener
 * methods drive that switch: a page start selects loading, a page finish selects content unless
 * the error view is up, and a page error selects the error view. The demo button hands off to the
 * presenter, which answers through showSuccessView. Fullscreen custom views are attached to the
 * window's decor view, and the earlier system UI flags are restored when they are hidden.
 * Lifecycle calls are forwarded to the WebView, and onCreate must run before onCreateView because
 * initViews registers views in the switcher created there.
 */
package com.garmetor.liteforex.core.screens.resetpassword;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.garmetor.liteforex.code.views.AdvancedWebView;
import com.garmetor.liteforex.code.views.LayoutErrorView;
import com.garmetor.liteforex.analytics.DeepLinkHandler;
import com.garmetor.liteforex.listeners.DialogActionListener;
import com.garmetor.liteforex.listeners.FullscreenCallback;
import com.garmetor.liteforex.listeners.NavigationCallback;
import com.garmetor.liteforex.core.screens.resetpassword.callback.PresenterCallback;
import com.garmetor.liteforex.core.screens.resetpassword.callback.ViewCallback;
import com.garmetor.liteforex.support.AppUtils;
import com.garmetor.liteforex.support.DialogHelper;
import com.garmetor.liteforex.support.UrlConfigLoader;
import com.garmetor.liteforex.support.ViewSwitcher;

public class ResetPasswordFragment extends BaseFragment<PresenterCallback> implements ViewCallback, AdvancedWebView.WebViewListener {

    /**
     * Replaced on every initViews call and null before the first one, which is why the lifecycle
     * methods check it.
     */
    private AdvancedWebView webView;
    private LinearLayout webViewBox;
    private LayoutErrorView errorView;
    private LinearLayout loadingView;

    private ImageView progressBar;
    private ImageView progressSuccess;
    /**
     * Taken from progressBar's drawable, started and stopped by the loading state's callbacks, and
     * set to null in onDestroy.
     */
    private Animatable progressAnimation;

    /**
     * Shown only while the last URL path segment is reset-password or contains client-agreement.
     */
    private Button demoButton;

    /**
     * Created in onCreate so it exists before initViews adds views to it; holds the selected index
     * that the page callbacks read.
     */
    private ViewSwitcher stateController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stateController = new ViewSwitcher();
        MainApp.logEvent("reset_password_activity");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_authorize_web_reset_password, container, false);
        initViews(view);
        return view;
    }

    /**
     * Set when a language reload starts and consumed in onPageFinished, so the back stack is
     * cleared only after the reloaded page has finished.
     */
    private boolean pendingHistoryClear = false;

    /**
     * Sets up the views and the WebView and starts loading the reset password page.
     */
    private void initViews(View view) {
        demoButton = view.findViewById(R.id.demoButton);

        // The presenter's onAction first shows the success image in this fragment, then calls the
        // model.
        demoButton.setOnClickListener(this::onDemoButtonClick);

        webViewBox = view.findViewById(R.id.webViewBox);
        final FrameLayout webViewWrapper = view.findViewById(R.id.webViewWrapper);

        // The WebView is created here rather than inflated, so a re-created view always gets a
        // fresh instance, and the one before it is destroyed.
        if (webView != null) {
            // The old instance is destroyed before its field is overwritten, since nothing else
            // would reach it afterwards.
            webView.onDestroy();
        }
        webView = new AdvancedWebView(AppUtils.wrapContext(getContext()));

        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        webView.setCustomViewCallback(new FullscreenCallback() {
            @Override
            public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // Only FrameLayout custom views are shown; for any other view nothing changes and
                // fullScreen stays false.
                if (view instanceof FrameLayout) {
                    // The tag lets hideCustomView find this view again in the decor view.
                    view.setTag("fullScreenView");
                    final FrameLayout topLayout = (FrameLayout) getActivity().getWindow().getDecorView();
                    topLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    // Read before enterFullScreen changes the flags, so hideCustomView can restore
                    // the flags from before fullscreen.
                    savedUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
                    // onResume reads this to apply the immersive flags again.
                    fullScreen = true;
                    enterFullScreen();
                    Toast.makeText(getActivity(), getString(R.string.exit_full_screen), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void showCustomViewWithOrientation(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
                // The requested orientation is ignored; the view is shown as in showCustomView.
                showCustomView(view, callback);
            }

            @Override
            public void hideCustomView() {
                final View browserView = getActivity().getWindow().getDecorView().findViewWithTag("fullScreenView");
                if (browserView != null) {
                    final ViewGroup parent = (ViewGroup) browserView.getParent();
                    parent.removeView(browserView);
                }
                fullScreen = false;
                // A saved value of 0 is not restored as-is: light status and navigation bar flags
                // are set instead.
                if (savedUiVisibility != 0)
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
                else
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }

        });

        // Clears any earlier WebView out of the wrapper, so only the new instance is attached.
        if (webViewWrapper.getChildCount() > 0)
            webViewWrapper.removeAllViews();
        webViewWrapper.addView(webView);

        // Routes page start, progress, finish, error and download events to this fragment's
        // listener methods.
        webView.setListener(getActivity(), this);
        // Every cookie in the app-wide CookieManager is removed before the first load.
        clearCookies(getActivity());
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        loadingView = view.findViewById(R.id.loadingView);
        progressBar = view.findViewById(R.id.progressBar);
        progressSuccess = view.findViewById(R.id.progressSuccess);
        // Assumes the progress drawable implements Animatable; any other drawable makes this cast
        // throw.
        progressAnimation = (Animatable) progressBar.getDrawable();
        errorView = view.findViewById(R.id.errorView);

        errorView.setViewButtonEvent(this::onErrorRetryClick);

        // States: 0 - page content, 1 - loading, 2 - error
        stateController.addView(0, webViewBox);
        // Entering the loading state via onForward starts the spinner, and leaving it via onBack
        // stops it; the null checks cover the time after onDestroy.
        stateController.addViewWithListener(1, loadingView, new NavigationCallback() {
            @Override
            public void onBack() {
                if (progressAnimation != null)
                    progressAnimation.stop();
            }

            @Override
            public void onForward() {
                if (progressAnimation != null)
                    progressAnimation.start();
            }
        });
        stateController.addViewWithListener(2, errorView, new NavigationCallback() {
            @Override
            public void onBack() {
                errorView.setViewVisible(false);
            }

            @Override
            public void onForward() {
                errorView.setViewVisible(true);
            }
        });

        // Loading is selected before loadUrl, so the spinner stays until onPageFinished selects 0.
        stateController.select(1);
        webView.loadUrl(UrlConfigLoader.getResetPasswordUrl());
    }

    private void onDemoButtonClick(View view) {
        getPresenter().onAction();
    }

    /**
     * Clearing history keeps back navigation from returning to the failed attempt.
     */
    private void onErrorRetryClick(View view) {
        webView.clearHistory();
        webView.loadUrl(UrlConfigLoader.getResetPasswordUrl());
        // Leaving state 2 is required: onPageFinished and onPageProgress do nothing while the
        // error view is selected.
        stateController.select(1);
    }

    private boolean fullScreen = false;
    private int savedUiVisibility = 0;

    /**
     * Sticky immersive mode hides the status and navigation bars; nothing happens if the activity
     * has no window.
     */
    private void enterFullScreen() {
        if (getActivity().getWindow() == null)
            return;
        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void clearCookies(Context context) {
        // On API 22 and later, cookies are removed asynchronously with no completion callback,
        // then flushed to storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            // On older APIs, removals are wrapped in a CookieSyncManager start and stop, and sync
            // writes them out.
            final CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Opens a link in an external app.
     */
    private void openExternalUrl(final String url) {
        // Skipped when the activity is gone, since startActivity needs an attached fragment.
        if (!isActivityAlive()) {
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * When the WebView is loaded and the system language has been changed,
     * then user is being prompted to reload the page.
     */

    public void showLanguageChangeDialog() {
        // The flag is static and is reset at once, so one language change prompts only once,
        // though many pages may finish.
        if (MainApp.isLocaleChanged) {
            MainApp.isLocaleChanged = false;

            showDialog(DialogHelper.showMessageDialog(getContext(), null, getString(R.string.system_language_has_been_changed), new DialogActionListener() {
                @Override
                public void onConfirm() {
                    // Reload the url
                    if (webView == null) {
                        return;
                    }
                    // Loading is shown and the current load stopped; then the current URL is
                    // rebuilt with the system language code and loaded again.
                    stateController.select(1);
                    webView.stopLoading();
                    pendingHistoryClear = true;
                    webView.loadUrl(AppUtils.buildLocalizedUrl(webView.getUrl(), AppUtils.getLanguageCode()));
                }

                @Override
                public void onCancel() {
                }
            }));
        }
    }

    public boolean isPresenterAttached() {
        return getPresenter() != null;
    }

    @Override
    public void showSuccessView() {
        // Swaps the spinner for the success image; the presenter calls this when the demo action
        // runs.
        progressBar.setVisibility(View.GONE);
        progressSuccess.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageStarted(final String url, final Bitmap favicon) {
        AppUtils.logLine("## ##############################################");
        AppUtils.logLine("## [WebView page started]");
        AppUtils.logLine("## [URL]: " + url);
        AppUtils.logLine("## ##############################################");

        // Every started URL goes to the deep-link handler before any state change.
        DeepLinkHandler.handleDeepLink(getContext(), url);

        stateController.select(1);

        AppUtils.toggleKeyboard(false, true, getContext());

        // The last path segment decides the actions below; for example, a URL whose path is
        // /account/login gives a last segment of login.
        final String[] segments = AppUtils.getUrlPathSegments(url);
        if (segments != null && segments.length > 0) {
            // A login page closes this screen, yet the checks below still run for the same URL.
            if (segments[segments.length - 1].equals("login")) {
                removeFragment();
            }

            // A last segment such as client-agreement.pdf stops the WebView and opens the PDF
            // through an external viewer, with the original URL encoded as a query parameter.
            if (segments[segments.length - 1].contains("client-agreement") && segments[segments.length - 1].contains(".pdf")) {
                // Stop and open the PDF in an external viewer
                webView.stopLoading();
                openExternalUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url));
            }

            if (demoButton != null) {
                // Null or empty segments leave the button as it is; otherwise it is shown or
                // hidden based on this URL.
                if (segments[segments.length - 1].equals("reset-password")
                        || segments[segments.length - 1].contains("client-agreement")) {
                    // Visibility is set only when it differs from the current one.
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

    @Override
    public void onPageError(final int errorCode, final String description, final String failingUrl) {
        AppUtils.logLine("## ##############################################");
        AppUtils.logLine("## [WebView error]");
        AppUtils.logLine("## [URL]: " + failingUrl);
        AppUtils.logLine("## [CODE]: " + errorCode);
        AppUtils.logLine("## [DESCRIPTION]: " + description);
        AppUtils.logLine("## ##############################################");

        // The error title reflects connectivity: with no network it shows the connection error,
        // otherwise the parse error.
        if (!AppUtils.isNetworkAvailable()) {
            errorView.setViewTitle(R.string.connection_error);
        } else {
            errorView.setViewTitle(R.string.parse_error);
        }

        // Stays selected until a page starts again, a retry happens, or a language reload selects
        // loading.
        stateController.select(2);

        // Failures on URLs containing .js or .css still show the error view but do not stop the
        // main page load.
        if (!failingUrl.contains(".js") && !failingUrl.contains(".css")) {
            webView.stopLoading();
        }
    }

    @Override
    public void onExternalPageRequest(final String url) {
        AppUtils.logLine("## ##############################################");
        AppUtils.logLine("## [WebView onExternalPageRequest]");
        AppUtils.logLine("## [URL]: " + url);
        AppUtils.logLine("## ##############################################");
    }

    @Override
    public void onPageProgress(final String currentUrl, final int progress) {
        // Loading is selected only while the activity is alive, the error view is not up, and
        // AppUtils.urlHostContainsAny accepts the URL against AppNames.identifiers and
        // "/reset-password".
        if (isActivityAlive() && stateController != null && AppUtils.urlHostContainsAny(currentUrl, AppNames.identifiers, "/reset-password") && stateController.getSelectedIndex() != 2) {
            stateController.select(1);
        }
    }

    @Override
    public void onPageFinished(final String url) {
        AppUtils.logLine("## ##############################################");
        AppUtils.logLine("## [WebView page finished]");
        AppUtils.logLine("## [URL]: " + url);
        AppUtils.logLine("## ##############################################");

        // An error shown during the load is kept, not covered by the page content.
        if (stateController.getSelectedIndex() != 2) {
            stateController.select(0);
        }

        // History is cleared only after the language reload finishes, so only the reloaded page is
        // left.
        if (pendingHistoryClear) {
            pendingHistoryClear = false;
            webView.clearHistory();
        }

        // Each finished page checks for a pending language change.
        showLanguageChangeDialog();
    }

    @Override
    public void onDownloadRequested(final String url, final String suggestedFilename, final String mimeType, final long contentLength, final String contentDisposition, final String userAgent) {
        AppUtils.logLine("## ##############################################");
        AppUtils.logLine("## [WebView onDownloadRequested]");
        AppUtils.logLine("## [URL]: " + url);
        AppUtils.logLine("## ##############################################");

        // Downloads go to an external app; when none can open the URL the exception is only
        // printed, and content is selected in either case.
        if (url != null) {
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            stateController.select(0);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unlike the lifecycle methods, this call does not check webView for null.
        webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.onDestroy();
        }

        if (webViewBox != null) {
            // Removes the views inside the content container once the WebView is destroyed.
            webViewBox.removeAllViews();
        }

        // Stopped only if still running, then dropped so the state callbacks skip it.
        if (progressAnimation != null && progressAnimation.isRunning())
            progressAnimation.stop();
        progressAnimation = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
        // The keyboard is hidden whenever the screen pauses.
        AppUtils.toggleKeyboard(false, true, getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        // Immersive flags are applied again while a custom view is still in fullscreen.
        if (fullScreen)
            enterFullScreen();
    }

    public void handleBackPress() {
        // Back is ignored while loading is shown.
        if (stateController.getSelectedIndex() == 1)
            return;
        // The fragment is removed only when webView.onBackPressed() returns true; when it returns
        // false, nothing more happens.
        if (!webView.onBackPressed()) {
            return;
        }
        removeFragment();
    }
}
