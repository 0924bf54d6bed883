/*
 * Checks app-wide state in a running session against the BrokerServer that AppTest starts. The
 * tests cover the PIN lock after the main screen has sat paused, the user and session ids on
 * analytics events after sign-in, and analytics clients that share one instance across name case.
 * They also cover how AppsFlyer install data lands in PrefsStore and in the config URLs, and how
 * UrlConfigLoader reports a server without URLs and a stopped one. Timers and callbacks run only
 * when a test idles the main looper, so the waits and idleFor calls decide what has happened by
 * each assertion.
 */
package com.garmetor.liteforex;

import android.content.Intent;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.garmetor.liteforex.activity.AuthorizeActivity;
import com.garmetor.liteforex.activity.WebViewActivity;
import com.garmetor.liteforex.listeners.AuthUrlCallback;
import com.garmetor.liteforex.support.PrefsStore;
import com.garmetor.liteforex.support.UrlConfigLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import app.analytics.AnalyticsClient;
import app.analytics.ClientRegistry;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStateTest extends AppTest {

    @Test
    public void theMainScreenAsksForThePinAfterTheSessionTimeout() throws Exception {
        // createPin signs in with the remember box on, saves PIN "1234" and returns the intent of
        // the main screen it opened, so this main screen starts as a signed-in session with a PIN.
        ActivityController<WebViewActivity> main = Robolectric.buildActivity(WebViewActivity.class, createPin("1234")).setup();

        main.pause();
        // Four minutes paused must not lock: the resume that follows is expected to start no
        // activity.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(4));
        main.resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        main.pause();
        // Six more paused minutes are expected to be enough to lock, unlike the four before.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(6));
        main.resume();

        // The main screen's started intent is run as an AuthorizeActivity, which must show the PIN
        // entry title rather than the login form.
        AuthorizeActivity lock = startApp(started(main.get()));
        assertEquals(lock.getString(R.string.enter_code), title(lock));
    }

    @Test
    public void eventsAfterSignInCarryTheUserIdAndASession() throws Exception {
        AuthorizeActivity activity = startApp();
        // The remember box is on at start, so this click turns it off and sign-in goes straight to
        // the main screen with no PIN step.
        click(activity, R.id.rememberPasswordView);
        signIn(activity, PASSWORD);

        // Analytics events are read back from the log under AnalyticsClient's class name; the last
        // entry is the newest and its message must parse as JSON.
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag(AnalyticsClient.class.getName());
        JSONObject event = new JSONObject(events.get(events.size() - 1).msg);
        assertEquals("main_activity", event.getString("event_type"));
        assertEquals("1000", event.getString("user_id"));
        // Only a positive session id is required, not a particular value.
        assertTrue(event.getLong("session_id") > 0);
    }

    @Test
    public void clientNamesThatDifferInCaseShareOneClient() {
        // Both spellings must give the very same instance, and an empty name must give the default
        // client.
        assertSame(ClientRegistry.getClient("Broker"), ClientRegistry.getClient("broker"));
        assertSame(ClientRegistry.getDefault(), ClientRegistry.getClient(""));
    }

    @Test
    public void installDataStoresThePromoCodeAndReloadsTheUrlsWithTheCampaign() throws Exception {
        startApp();
        // startApp must have set this listener; calling it by hand acts as if AppsFlyer delivered
        // install data.
        AppsFlyerConversionListener listener = AppsFlyerLib.getInstance().conversionListener;

        // A lone "code" entry is stored as is under APPSFLYER_PROMO_CODE.
        listener.onInstallConversionDataLoaded(Map.of("code", "SPRING"));
        assertEquals("SPRING", PrefsStore.getString("APPSFLYER_PROMO_CODE", null));
        // With this campaign value, the test expects the stored code to become "APPUP" in place of
        // "SPRING" and the URLs to be fetched again.
        listener.onInstallConversionDataLoaded(Map.of("code", "SPRING", "campaign", "260250519"));

        assertEquals("APPUP", PrefsStore.getString("APPSFLYER_PROMO_CODE", null));
        // The reload is asynchronous, so the test polls until the registration URL carries the
        // campaign before checking the promo code in it.
        waitFor(() -> UrlConfigLoader.getRegistrationUrl().contains("campaign=260250519"));
        assertTrue(UrlConfigLoader.getRegistrationUrl().contains("promo_code=APPUP"));
    }

    @Test
    public void onlyTheFirstLaunchStoresTheOrganicFlag() throws Exception {
        startApp();
        AppsFlyerConversionListener listener = AppsFlyerLib.getInstance().conversionListener;

        // With is_first_launch "false", the Non-organic status is not expected to be written, so
        // the flag still reads true even with a default of false.
        listener.onInstallConversionDataLoaded(Map.of("af_status", "Non-organic", "is_first_launch", "false"));
        assertTrue(PrefsStore.getBoolean("DEFAULT_APPSFLYER_ORGANIC_INSTALL", false));
        // A first-launch delivery writes the status, and reading with a default of true then
        // proves a stored false.
        listener.onInstallConversionDataLoaded(Map.of("af_status", "Non-organic", "is_first_launch", "true"));

        assertFalse(PrefsStore.getBoolean("DEFAULT_APPSFLYER_ORGANIC_INSTALL", true));
    }

    @Test
    public void theUrlsReportAServerWithoutThemAndNoServer() throws Exception {
        // The current address is kept so the finally block can restore it, since AppTest sets it
        // only once per sandbox.
        String address = System.getProperty("broker.server");
        StringBuilder outcomes = new StringBuilder();
        // Each callback appends one word, so the string records which outcomes came and in what
        // order.
        AuthUrlCallback callback = new AuthUrlCallback() {
            @Override
            public void onSuccess() {
                outcomes.append("success ");
            }

            @Override
            public void onFailure() {
                outcomes.append("failure ");
            }

            @Override
            public void onError() {
                outcomes.append("error ");
            }
        };
        try {
            // A path on the server that serves no URLs; the fetch is expected to end in onFailure.
            System.setProperty("broker.server", address + "/elsewhere");
            UrlConfigLoader.fetchUrls(callback);
            waitFor(() -> outcomes.length() > 0);
            // With the server stopped, the second fetch is expected to end in onError, which is
            // kept apart from a reply without URLs.
            server.stop();
            UrlConfigLoader.fetchUrls(callback);
            // Two outcomes give two items when split on spaces; the trailing space adds no empty
            // item.
            waitFor(() -> outcomes.toString().split(" ").length > 1);
        } finally {
            System.setProperty("broker.server", address);
            // restartServer binds a new server to the same port, so the restored address works for
            // the tests that follow.
            restartServer();
        }

        assertEquals("failure error ", outcomes.toString());
        // Neither failed fetch is expected to clear the loaded state.
        assertTrue(UrlConfigLoader.isUrlsLoaded());
    }
}
