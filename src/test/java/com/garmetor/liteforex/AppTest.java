package com.garmetor.liteforex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garmetor.liteforex.activity.AuthorizeActivity;
import com.garmetor.liteforex.support.PrefsStore;
import com.garmetor.liteforex.support.UrlConfigLoader;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.AndroidKeyStoreProvider;
import stubs.BrokerServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does, against the broker's server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String LOGIN = "trader@example.com";
    static final String PASSWORD = "password123";
    static BrokerServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The sandbox keeps the server and the setting from one test class to the next.
        if (server == null) {
            server = new BrokerServer(0, Map.of(LOGIN, PASSWORD));
            System.setProperty("broker.server", server.address);
        }
    }

    /**
     * A new server on the same port, after a test stopped it.
     */
    static void restartServer() throws Exception {
        server = new BrokerServer(server.port(), Map.of(LOGIN, PASSWORD));
    }

    @Before
    public void setUp() {
        Security.addProvider(new AndroidKeyStoreProvider());
        // The device's id goes into the PIN's key: fixed, so that every run uses the same key.
        PrefsStore.putString("pWjpFlTkhhH", "6f1c2a34-8b7d-4e21-9a03-5c6d7e8f9012");
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    static AuthorizeActivity startApp() throws InterruptedException {
        return startApp(new Intent(MainApp.appContext, AuthorizeActivity.class));
    }

    static AuthorizeActivity startApp(Intent intent) throws InterruptedException {
        AuthorizeActivity activity = Robolectric.buildActivity(AuthorizeActivity.class, intent).setup().get();
        waitFor(UrlConfigLoader::isUrlsLoaded);
        return activity;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    static void enterPin(Activity activity, String pin) throws InterruptedException {
        int[] keys = {R.id.setNumeric0, R.id.setNumeric1, R.id.setNumeric2, R.id.setNumeric3, R.id.setNumeric4,
                R.id.setNumeric5, R.id.setNumeric6, R.id.setNumeric7, R.id.setNumeric8, R.id.setNumeric9};
        for (char digit : pin.toCharArray()) {
            click(activity, keys[digit - '0']);
        }
        waitFor(() -> true);
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.pinTopTitle)).getText().toString();
    }

    /**
     * Signs in with the remember box on and saves the PIN; returns the main screen's intent.
     */
    static Intent createPin(String pin) throws InterruptedException {
        AuthorizeActivity activity = startApp();
        signIn(activity, PASSWORD);
        enterPin(activity, pin);
        enterPin(activity, pin);
        return started(activity);
    }

    static Intent started(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Signs in on the login screen and returns the activity that it starts, or null.
     */
    static Intent signIn(AuthorizeActivity activity, String password) throws InterruptedException {
        type(activity, R.id.emailInput, LOGIN);
        type(activity, R.id.passwordInput, password);
        click(activity, R.id.enterButton);
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                || activity.getSupportFragmentManager().findFragmentByTag("AuthorizePinFragment") != null
                || !shown(activity, R.id.loadingView));
        return started[0];
    }
}
