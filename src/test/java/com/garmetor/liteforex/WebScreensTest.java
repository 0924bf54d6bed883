/*
 * Tests the web screens: WebViewActivity's main page and the registration and reset-password
 * fragments shown in AuthorizeActivity. Helpers find the AdvancedWebView in each container and
 * reach its WebViewClient through the Robolectric shadow. The tests then call client and
 * chrome-client callbacks directly with chosen URLs to stand for page events. They check cookies,
 * error and retry, AppsFlyer and analytics events from URL markers, external links, back handling,
 * full-screen video and logout. They also check downloads no app opens, demo buttons, file inputs
 * and the reload offered after a language change.
 */
package com.garmetor.liteforex;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.appsflyer.AppsFlyerLib;
import com.garmetor.liteforex.activity.AuthorizeActivity;
import com.garmetor.liteforex.activity.WebViewActivity;
import com.garmetor.liteforex.code.views.AdvancedWebView;
import com.garmetor.liteforex.support.PrefsStore;
import com.garmetor.liteforex.support.UrlConfigLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebScreensTest extends AppTest {
    /**
     * A page of the broker's own site.
     */
    private static final String SITE = "https://my." + AppNames.identifiers[0] + ".example/en/";

    /**
     * The main screen's web view must be the first child of webViewBox, or the cast fails.
     */
    private static AdvancedWebView webView(WebViewActivity activity) {
        return (AdvancedWebView) ((LinearLayout) activity.findViewById(R.id.webViewBox)).getChildAt(0);
    }

    /**
     * In the fragments it is the first child of webViewWrapper; requireView throws if the fragment
     * has no view yet.
     */
    private static AdvancedWebView webView(Fragment fragment) {
        return (AdvancedWebView) ((FrameLayout) fragment.requireView().findViewById(R.id.webViewWrapper)).getChildAt(0);
    }

    private static WebViewClient client(AdvancedWebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * Unchecks remember, so the returned intent is the main screen's with no PIN step.
     */
    private static Intent signedIn() throws InterruptedException {
        AuthorizeActivity activity = startApp();
        click(activity, R.id.rememberPasswordView);
        return signIn(activity, PASSWORD);
    }

    /**
     * The fragment is added asynchronously, so the helper polls for its tag before returning it.
     */
    private static Fragment open(AuthorizeActivity activity, int link, String tag) throws InterruptedException {
        click(activity, link);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void theMainScreenOpensItsUrlWithTheSessionCookies() throws Exception {
        Intent main = signedIn();
        String url = main.getStringExtra("startUrl");

        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, main).setup().get();

        // The new main screen must load its start URL with the session cookie already set for it.
        assertEquals(url, shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(url).contains("session="));
    }

    @Test
    public void aSymbolOpensItsChartWithTheStoredCookies() throws Exception {
        signedIn();
        // The stored session must hold cookies before the symbol start, which reuses them.
        waitFor(() -> MainApp.userSession.hasCookies());

        // A "symbol" extra on the start intent is expected to lead straight to a chart URL, with
        // the "#" sent as %23.
        AuthorizeActivity activity = startApp(new Intent(MainApp.appContext, AuthorizeActivity.class).putExtra("symbol", "#EURUSD"));
        Intent main = started(activity);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, main).setup().get();

        assertEquals(2, main.getStringArrayListExtra("webCookies").size());
        assertEquals("https://my.broker.example/ru/trading/chart?symbol=%23EURUSD", shadowOf(webView(web)).getLastLoadedUrl());
    }

    @Test
    public void aFailedPageShowsTheErrorAndRetryReloads() throws Exception {
        Intent main = signedIn();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, main).setup().get();
        AdvancedWebView webView = webView(activity);

        // Reports a host lookup failure for the start URL, as a real load would.
        client(webView).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", main.getStringExtra("startUrl"));
        assertTrue(shown(activity, R.id.errorBox));
        // Retry must show loading, clear the page history and load the start URL again.
        click(activity, R.id.update_image_button);

        assertTrue(shown(activity, R.id.loadingView));
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertEquals(main.getStringExtra("startUrl"), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void theDepositMarkerReportsTheDeposit() throws Exception {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, signedIn()).setup().get();
        // The log is cleared so the first analytics line is the deposit event.
        ShadowLog.clear();

        // marker_action and marker_value in the query carry the event: 250 is expected as revenue
        // 250.0 under deposit_organic and as value 250 in the analytics event.
        client(webView(activity)).onPageStarted(webView(activity), SITE + "deposit?marker_action=deposit_success&marker_value=250", null);

        assertEquals(250.0, AppsFlyerLib.getInstance().trackedEvents.get("deposit_organic").get("af_revenue"));
        assertTrue(ShadowLog.getLogsForTag("app.analytics.AnalyticsClient").get(0).msg.contains("\"event_type\":\"deposit_finish\",\"event_properties\":{\"value\":250}"));
    }

    @Test
    public void telegramLinksOpenTheStorePageWithoutTelegram() throws Exception {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, signedIn()).setup().get();

        client(webView(activity)).onPageStarted(webView(activity), "tg://resolve?domain=broker", null);

        // No Telegram app is set up, so a tg: link is expected to open Telegram's store page
        // instead.
        assertEquals("market://details?id=org.telegram.messenger", started(activity).getDataString());
    }

    @Test
    public void backGoesBackInThePageThenTwoPressesExit() throws Exception {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, signedIn()).setup().get();
        // With page history, back must call goBack on the page rather than leave.
        shadowOf(webView(activity)).setCanGoBack(true);

        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        shadowOf(webView(activity)).setCanGoBack(false);
        // With no history, one back press must not finish the screen; the next one must.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenVideoCoversTheScreenUntilItEnds() throws Exception {
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, signedIn()).setup().get();
        FrameLayout video = new FrameLayout(activity);

        // The video view must be placed on the window's decor view and taken off again when it
        // ends.
        webView(activity).getWebChromeClient().onShowCustomView(video, null);
        assertSame(activity.getWindow().getDecorView(), video.getParent());
        webView(activity).getWebChromeClient().onHideCustomView();

        assertNull(video.getParent());
    }

    @Test
    public void theLogoutPageClearsTheSessionAndThePin() throws Exception {
        Intent main = createPin("1234");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, main).setup().get();

        // Finishing the logout page must drop the PIN, remove the cookies, open the login screen
        // and close the main one.
        client(webView(activity)).onPageFinished(webView(activity), SITE + "logout");

        assertFalse(PrefsStore.isPinSet());
        assertNull(CookieManager.getInstance().getCookie(main.getStringExtra("startUrl")));
        assertEquals(AuthorizeActivity.class.getName(), started(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDownloadThatNoAppOpensLeavesEachPageShown() throws Exception {
        WebViewActivity main = Robolectric.buildActivity(WebViewActivity.class, signedIn()).setup().get();
        AuthorizeActivity activity = startApp();
        // One web view each from the main screen, registration and reset-password, all of which
        // handle downloads.
        List<AdvancedWebView> pages = List.of(webView(main),
                webView(open(activity, R.id.registrationText, "AuthorizeWebRegistrationFragment")),
                webView(open(activity, R.id.restorePasswordView, "AuthorizeWebResetPasswordFragment")));
        // checkActivities(true) makes startActivity throw when no activity can take the intent, as
        // a device does.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        for (AdvancedWebView page : pages) {
            // An unknown scheme and octet-stream type leave no app to open the file; each page
            // must stay on screen regardless.
            shadowOf(page).getDownloadListener().onDownloadStart("unknown-scheme://report.bin", "agent", "", "application/octet-stream", 1);
            assertTrue(page.isShown());
        }
    }

    /**
     * Opens the page, then its demo button, which shows on that page once it has loaded.
     */
    private static Intent demoFrom(AuthorizeActivity activity, Fragment page, String url) throws InterruptedException {
        // The fragment must already have loaded the expected URL before the page events are sent.
        AdvancedWebView webView = webView(page);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // The demo button shows only after both the start and finish events for that page.
        client(webView).onPageStarted(webView, url, null);
        client(webView).onPageFinished(webView, url);
        View demoButton = page.requireView().findViewById(R.id.demoButton);
        assertTrue(demoButton.isShown());
        demoButton.performClick();
        // The demo click starts its intent from the hosting activity, not the fragment.
        return started(activity);
    }

    @Test
    public void registrationReportsItsMarkerAndClosesOnTheLoginPage() throws Exception {
        AuthorizeActivity activity = startApp();
        Fragment registration = open(activity, R.id.registrationText, "AuthorizeWebRegistrationFragment");
        AdvancedWebView webView = webView(registration);

        // The registration_success marker is expected to report reg_organic to AppsFlyer.
        client(webView).onPageStarted(webView, SITE + "registration?marker_action=registration_success", null);
        assertTrue(AppsFlyerLib.getInstance().trackedEvents.containsKey("reg_organic"));
        // Reaching the login URL must close the registration fragment; removal is asynchronous,
        // hence the wait.
        client(webView).onPageStarted(webView, UrlConfigLoader.getLoginUrl(), null);

        waitFor(() -> !registration.isAdded());
    }

    @Test
    public void registrationOffersDemoOnItsPage() throws Exception {
        AuthorizeActivity activity = startApp();

        Intent demo = demoFrom(activity, open(activity, R.id.registrationText, "AuthorizeWebRegistrationFragment"),
                UrlConfigLoader.getRegistrationUrl());

        // Demo from registration uses the demo URL and carries no cookies.
        assertEquals(UrlConfigLoader.getDemoUrl(), demo.getStringExtra("startUrl"));
        assertFalse(demo.hasExtra("webCookies"));
    }

    @Test
    public void resetPasswordOffersDemoOnItsPage() throws Exception {
        AuthorizeActivity activity = startApp();

        Intent demo = demoFrom(activity, open(activity, R.id.restorePasswordView, "AuthorizeWebResetPasswordFragment"),
                UrlConfigLoader.getResetPasswordUrl());

        assertEquals(UrlConfigLoader.getDemoUrl(), demo.getStringExtra("startUrl"));
    }

    /**
     * What a page's file input hands the web view's chrome client.
     */
    private static final WebChromeClient.FileChooserParams FILE_INPUT = new WebChromeClient.FileChooserParams() {
        // FILE_INPUT: single file open mode, any type, no capture; createIntent gives a plain
        // content picker.
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    };

    @Test
    public void aPageFileInputGetsThePickedFileAndNothingOnCancel() throws Exception {
        AuthorizeActivity activity = startApp();
        AdvancedWebView webView = webView(open(activity, R.id.registrationText, "AuthorizeWebRegistrationFragment"));
        List<Uri[]> page = new ArrayList<>();
        Uri file = Uri.parse("content://files/passport.pdf");

        // The first round returns a picked file; the second cancels with no data.
        for (Intent picked : new Intent[]{new Intent().setData(file), null}) {
            // page::add records each value the chooser hands back, in order.
            webView.getWebChromeClient().onShowFileChooser(webView, page::add, FILE_INPUT);
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            // receiveResult sends the picker's result to the activity, which must pass it on to
            // the page callback.
            shadowOf(activity).receiveResult(picker, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
        }

        // A pick gives an array with the file; a cancel gives null rather than an empty array.
        assertArrayEquals(new Uri[]{file}, page.get(0));
        assertNull(page.get(1));
    }

    @Test
    public void aLanguageChangeOffersToReloadThePage() throws Exception {
        AuthorizeActivity activity = startApp();
        AdvancedWebView webView = webView(open(activity, R.id.registrationText, "AuthorizeWebRegistrationFragment"));
        // The default locale is kept and restored in finally so later tests keep their language.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRENCH);
            // The locale broadcast is expected to set MainApp.isLocaleChanged, polled here.
            MainApp.appContext.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
            waitFor(() -> MainApp.isLocaleChanged);

            // The next finished page must then offer a reload dialog.
            client(webView).onPageFinished(webView, UrlConfigLoader.getRegistrationUrl());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> !dialog.isShowing());
        } finally {
            Locale.setDefault(locale);
        }
        // After confirming, the page is expected to reload with "fr" in the path.
        assertEquals(server.address + "/fr/registration", shadowOf(webView).getLastLoadedUrl());
    }
}
