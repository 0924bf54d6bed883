/*
 * Drives the login screen of AuthorizeActivity against the local server. The tests cover what the
 * screen shows and records at start, sign-in with and without the remember box, a refused password
 * and a stopped server. They also cover the input checks made before sending, the show-password
 * toggle and the demo entry. Outcomes are read from visible views, TextInputLayout errors and the
 * intents the activity starts.
 */
package com.garmetor.liteforex;

import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;

import com.appsflyer.AppsFlyerLib;
import com.garmetor.liteforex.activity.AuthorizeActivity;
import com.garmetor.liteforex.activity.WebViewActivity;
import com.garmetor.liteforex.support.PrefsStore;
import com.garmetor.liteforex.support.UrlConfigLoader;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import app.analytics.AnalyticsClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {

    @Test
    public void startsOnTheLoginScreen() throws Exception {
        AuthorizeActivity activity = startApp();

        assertTrue(shown(activity, R.id.emailInput));
        assertTrue(shown(activity, R.id.passwordInput));
        assertTrue(shown(activity, R.id.enterButton));
        assertTrue(shown(activity, R.id.demoButton));
        // Each start is expected to set PIN_RETRY_COUNT to 10, the number of wrong PINs PinTest
        // counts down from.
        assertEquals(10, PrefsStore.getInt("PIN_RETRY_COUNT", 0));
        assertTrue(AppsFlyerLib.getInstance().tracking);
        // The first analytics log line after start must be the session_start event.
        assertTrue(ShadowLog.getLogsForTag(AnalyticsClient.class.getName()).get(0).msg.contains("\"event_type\":\"session_start\""));
    }

    @Test
    public void signInWithoutRememberOpensTheMainScreen() throws Exception {
        AuthorizeActivity activity = startApp();
        // The remember box starts checked; unchecking it means no PIN is asked after sign-in.
        click(activity, R.id.rememberPasswordView);

        Intent main = signIn(activity, PASSWORD);

        assertEquals(WebViewActivity.class.getName(), main.getComponent().getClassName());
        // The start URL is expected on the server address that AppTest set, so it follows the
        // server's port.
        assertEquals(server.address + "/en/trading", main.getStringExtra("startUrl"));
        // Sign-in is expected to hand exactly two cookies to the main screen as webCookies.
        assertEquals(2, main.getStringArrayListExtra("webCookies").size());
    }

    @Test
    public void withTheRememberBoxOnSignInAsksForANewPin() throws Exception {
        AuthorizeActivity activity = startApp();

        signIn(activity, PASSWORD);

        assertEquals(activity.getString(R.string.create_pin_title), title(activity));
    }

    @Test
    public void theServersNoShowsTheLoginError() throws Exception {
        AuthorizeActivity activity = startApp();

        signIn(activity, "wrong-password");

        assertEquals(activity.getString(R.string.login_error), error(activity, R.id.passwordInputLayout));
    }

    @Test
    public void emptyFieldsAndShortPasswordsAreNotSent() throws Exception {
        AuthorizeActivity activity = startApp();

        click(activity, R.id.enterButton);
        // With both fields empty, the error is expected on the email layout.
        assertEquals(activity.getString(R.string.not_all_fields_filled), error(activity, R.id.emailInputLayout));
        type(activity, R.id.emailInput, LOGIN);
        // Eleven characters with the spaces, seven without; the test expects the minimum-length
        // error for it.
        type(activity, R.id.passwordInput, "  abc1234  ");
        click(activity, R.id.enterButton);

        assertEquals(activity.getString(R.string.min_len_pass_validation), error(activity, R.id.passwordInputLayout));
        // A hidden loading view shows that no request went out after either failed check.
        assertFalse(shown(activity, R.id.loadingView));
    }

    @Test
    public void theShownPasswordStaysATextField() throws Exception {
        AuthorizeActivity activity = startApp();

        click(activity, R.id.passwordShowButton);

        int inputType = ((EditText) activity.findViewById(R.id.passwordInput)).getInputType();
        // Only the class and variation bits are compared, so extra flags on the field don't change
        // the result.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
    }

    @Test
    public void withoutTheServerSignInShowsTheConnectionError() throws Exception {
        AuthorizeActivity activity = startApp();
        // The server stops after the URLs are loaded, so only the sign-in request meets it down;
        // finally restarts it for later tests.
        server.stop();
        try {
            signIn(activity, PASSWORD);
        } finally {
            restartServer();
        }

        assertEquals(activity.getString(R.string.connection_error), error(activity, R.id.passwordInputLayout));
    }

    @Test
    public void demoOpensTheMainScreenAtTheDemoUrlWithoutCookies() throws Exception {
        AuthorizeActivity activity = startApp();

        click(activity, R.id.demoButton);

        Intent demo = started(activity);
        assertEquals(UrlConfigLoader.getDemoUrl(), demo.getStringExtra("startUrl"));
        // The demo start has no webCookies extra at all, unlike a signed-in start.
        assertFalse(demo.hasExtra("webCookies"));
    }

    /**
     * String.valueOf turns a null error into "null" rather than throwing, so a missing error fails
     * the comparison.
     */
    private static String error(AuthorizeActivity activity, int layout) {
        return String.valueOf(((TextInputLayout) activity.findViewById(layout)).getError());
    }
}
