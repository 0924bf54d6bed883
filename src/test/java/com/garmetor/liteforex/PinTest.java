/*
 * Covers the PIN. The tests create it twice after a remembered sign-in, sign in with it at the
 * next start, count down wrong entries, and confirm the forgot-PIN dialog. They also exercise
 * CryptoUtils' DES helpers with MD5-derived keys. filledDots counts dots drawn from the
 * full-circle drawable, so tests can see the entry cleared after each attempt. The stored
 * credentials are checked through PrefsStore, including a record written without an encryption
 * version.
 */
package com.garmetor.liteforex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmetor.liteforex.activity.AuthorizeActivity;
import com.garmetor.liteforex.activity.WebViewActivity;
import com.garmetor.liteforex.code.fragments.authorizePinFragment.AuthorizePinPresenter;
import com.garmetor.liteforex.models.DecodedValue;
import com.garmetor.liteforex.support.CryptoUtils;
import com.garmetor.liteforex.support.PrefsStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PinTest extends AppTest {

    /**
     * Robolectric's drawable shadow records the resource it was created from, so a dot counts as
     * filled when that resource is ic_circle_full.
     */
    private static int filledDots(Activity activity) {
        LinearLayout dots = activity.findViewById(R.id.pinCodeBox);
        int filled = 0;
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.ic_circle_full) {
                filled++;
            }
        }
        return filled;
    }

    @Test
    public void aPinIsCreatedTwiceAndStoresTheCredentialsEncrypted() throws Exception {
        AuthorizeActivity activity = startApp();
        signIn(activity, PASSWORD);
        assertEquals(activity.getString(R.string.create_pin_title), title(activity));

        enterPin(activity, "1234");
        // After the first four digits the dots are cleared for the repeat entry.
        assertEquals(0, filledDots(activity));
        // A different repeat is a mismatch: error title, cleared dots and no PIN saved.
        enterPin(activity, "4321");
        assertEquals(activity.getString(R.string.create_pin_error), title(activity));
        assertEquals(0, filledDots(activity));
        assertFalse(PrefsStore.isPinSet());

        // The mismatch starts creation over, so two matching entries are needed again.
        enterPin(activity, "1234");
        enterPin(activity, "1234");
        Intent main = started(activity);

        assertEquals(WebViewActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(PrefsStore.isPinSet());
        // Neither the stored value nor the stored name may hold the password or the login in plain
        // text.
        assertNotEquals(PASSWORD, PrefsStore.getPinCredentials().value);
        assertFalse(PrefsStore.getPinCredentials().name.contains(LOGIN));
    }

    @Test
    public void theRightPinSignsInAtTheNextStart() throws Exception {
        createPin("1234");
        AuthorizeActivity activity = startApp();
        assertEquals(activity.getString(R.string.enter_code), title(activity));

        enterPin(activity, "1234");

        Intent main = started(activity);
        assertEquals(server.address + "/en/trading", main.getStringExtra("startUrl"));
    }

    @Test
    public void wrongPinsCountDownAndTheTenthOpensTheLoginScreen() throws Exception {
        createPin("1234");
        AuthorizeActivity activity = startApp();

        enterPin(activity, "1111");
        // The first wrong PIN shows a plain message; from the second on the title counts down: 10
        // allowed, 2 used, 8 left.
        assertEquals(activity.getString(R.string.wrong_pin_code), title(activity));
        assertEquals(0, filledDots(activity));
        enterPin(activity, "1111");
        assertEquals(activity.getString(R.string.attempts_left) + " 8", title(activity));
        // Eight more make ten wrong entries, which must drop the PIN and bring back the login
        // form.
        for (int i = 0; i < 8; i++) {
            enterPin(activity, "1111");
        }

        assertFalse(PrefsStore.isPinSet());
        assertTrue(shown(activity, R.id.emailInput));
    }

    @Test
    public void forgotPinAsksThenOpensTheLoginScreen() throws Exception {
        createPin("1234");
        AuthorizeActivity activity = startApp();

        // The forgot link opens a confirm dialog; its positive button is pressed to go ahead.
        click(activity, R.id.rememberPassword);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(activity, R.id.emailInput));

        assertFalse(PrefsStore.isPinSet());
    }

    @Test
    public void aWrongKeyDoesNotDecrypt() {
        // The key from "1234" must decrypt and report valid, while the key from "1235" must report
        // invalid.
        DecodedValue encrypted = CryptoUtils.encryptDes(PASSWORD, CryptoUtils.md5("1234"));

        assertTrue(encrypted.valid);
        assertTrue(CryptoUtils.decryptDes(encrypted.value, CryptoUtils.md5("1234")).valid);
        assertFalse(CryptoUtils.decryptDes(encrypted.value, CryptoUtils.md5("1235")).valid);
    }

    @Test
    public void credentialsSavedWithoutAVersionUnlockThroughTheSingleKey() throws Exception {
        // The key is the MD5 of the PIN joined with the presenter's getEncTrack value, written
        // straight into the stored entries with no version key.
        String key = CryptoUtils.md5("2468" + new AuthorizePinPresenter().getEncTrack());
        PrefsStore.putBoolean("PIN_SAVED", true);
        PrefsStore.putString("PIN_LOGIN", CryptoUtils.encryptDes(LOGIN, key).value);
        PrefsStore.putString("PIN_PASSWORD", CryptoUtils.encryptDes(PASSWORD, key).value);
        // With no version stored, the encryption version is expected to read as 1.
        assertEquals(1, PrefsStore.getEncryptionVersion());
        AuthorizeActivity activity = startApp();

        // Entering "2468" must decrypt both stored values with that single key and sign in.
        enterPin(activity, "2468");

        assertEquals(WebViewActivity.class.getName(), started(activity).getComponent().getClassName());
    }
}
