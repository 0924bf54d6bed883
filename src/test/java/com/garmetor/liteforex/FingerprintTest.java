/*
 * Checks fingerprint sign-in once a PIN exists. Before each test, Robolectric is set to report
 * fingerprint hardware, a secure keyguard and one enrolled finger. Setup then creates PIN "1234"
 * and waits until the encoded fingerprint data is stored. The tests drive the shadow sensor's
 * success or failure and check the PIN screen's title, the activity it starts, and what happens to
 * the stored value without a keystore.
 */
package com.garmetor.liteforex;

import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import com.garmetor.liteforex.activity.AuthorizeActivity;
import com.garmetor.liteforex.activity.WebViewActivity;
import com.garmetor.liteforex.support.PrefsStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.Security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FingerprintTest extends AppTest {
    private ShadowFingerprintManager sensor;

    @Before
    public void enrolFinger() throws Exception {
        shadowOf(MainApp.appContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(MainApp.appContext.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        sensor = Shadow.extract(MainApp.appContext.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        createPin("1234");
        // The encoded value may be written after createPin returns, so setup polls until
        // FINGERPRINT_ENCODED is no longer empty.
        waitFor(() -> !PrefsStore.getString("FINGERPRINT_ENCODED", "").isEmpty());
    }

    @Test
    public void theSensorsYesSignsIn() throws Exception {
        AuthorizeActivity activity = startApp();
        assertEquals(activity.getString(R.string.enter_code_or_finger), title(activity));

        sensor.authenticationSucceeds();

        assertEquals(WebViewActivity.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void theSensorsNoAsksAgain() throws Exception {
        AuthorizeActivity activity = startApp();

        sensor.authenticationFails();

        assertEquals(activity.getString(R.string.try_again), title(activity));
    }

    @Test
    public void withoutTheKeystoreTheStoredFingerprintIsCleared() throws Exception {
        // Removing the AndroidKeyStore provider that setUp registered makes the key unreachable;
        // the app is then expected to blank the stored fingerprint value rather than keep it.
        Security.removeProvider("AndroidKeyStore");

        startApp();

        assertEquals("", PrefsStore.getString("FINGERPRINT_ENCODED", null));
    }
}
