/*
 * Turns a PIN into a key that encrypts or decrypts the saved login and password, and relays login
 * results. For a new PIN it encrypts the credentials given to setCredentials, then either logs in
 * with them or, if cookies already exist, reports the PIN as saved. For an entered PIN it decrypts
 * the stored pair and logs in, counting failed attempts. The native library loads when the class
 * initializes, before any native key method can run.
 */
package com.garmetor.liteforex.code.fragments.authorizePinFragment;

import com.garmetor.liteforex.R;
import com.garmetor.liteforex.base.BasePresenter;
import com.garmetor.liteforex.code.fragments.authorizePinFragment.listeners.CodeListener;
import com.garmetor.liteforex.code.fragments.authorizePinFragment.listeners.ErrorListener;
import com.garmetor.liteforex.code.fragments.authorizePinFragment.listeners.ResponseListener;
import com.garmetor.liteforex.code.fragments.authorizePinFragment.listeners.ResultListener;
import com.garmetor.liteforex.code.fragments.authorizePinFragment.listeners.StateListener;
import com.garmetor.liteforex.analytics.DeviceId;
import com.garmetor.liteforex.models.DecodedValue;
import com.garmetor.liteforex.models.TaggedValue;
import com.garmetor.liteforex.support.CryptoUtils;
import com.garmetor.liteforex.support.PrefsStore;

import java.util.List;

/**
 * AuthorizePinPresenter handles PIN verification and encryption.
 * The key for the stored credentials is derived from the PIN and native key material.
 */
public class AuthorizePinPresenter extends BasePresenter<StateListener, ResultListener, CodeListener>
        implements ErrorListener, ResponseListener {

    private String login;
    private String password;
    /**
     * When this is null there is no session yet, so onPinCreated logs in instead of finishing.
     */
    private List<String> cookies;

    // Native key material for the PIN hash
    public native String getEncTrack();
    public native String getEncRangeItem(int index);

    /**
     * Hashes the PIN with native key material.
     * Version 2 (or no stored PIN) builds the key from the device digits; otherwise,
     * or if that fails, the single native key is used.
     */
    private String signPin(String pin) {
        // With no view attached the key is an empty string.
        if (!isViewAttached()) return "";

        int encVersion = PrefsStore.isPinSet()
                ? PrefsStore.getEncryptionVersion()
                : 2;

        if (encVersion == 2) {
            try {
                int[] digits = DeviceId.getDigits();
                StringBuilder sb = new StringBuilder();
                // Each device digit picks one native key piece, and the pieces are joined in order
                // and appended to the PIN before hashing.
                for (int d : digits) sb.append(getEncRangeItem(d));
                return CryptoUtils.md5(pin + sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached for any other version and whenever the version 2 path throws.
        return CryptoUtils.md5(pin + getEncTrack());
    }

    @Override
    public void onLoginSuccess(String login, String password, List<String> cookies, String redirectUrl) {
        if (isViewAttached()) {
            getView().showSuccess();
        }
        getModel().onNavigationRequest(login, password, cookies, redirectUrl);
    }

    @Override
    public void onPinForgotten() {
        getModel().onPinReset();
    }

    @Override
    public void onPinCreated(String pin) {
        if (!isViewAttached()) return;

        // Login and password use the same PIN-derived key, and both must encrypt successfully
        // before anything is saved.
        DecodedValue login = CryptoUtils.encryptDes(this.login, signPin(pin));
        DecodedValue pass = CryptoUtils.encryptDes(this.password, signPin(pin));
        if (login.valid && pass.valid) {
            PrefsStore.savePinCredentials(new TaggedValue(true, login.value, pass.value));
            if (isViewAttached()) {
                getView().showSuccess();
            }
            if (cookies == null) {
                getInput().login(this.login, this.password);
            } else {
                getModel().onPinSaved();
            }
        } else {
            getView().showError(R.string.login_error_with_pin, false);
        }
    }

    @Override
    public void onPinEntered(String pin) {
        if (!isViewAttached()) return;

        TaggedValue pinCredentials = PrefsStore.getPinCredentials();

        // The entered PIN is judged only by whether both decryptions report valid.
        DecodedValue login = CryptoUtils.decryptDes(pinCredentials.name, signPin(pin));
        DecodedValue password = CryptoUtils.decryptDes(pinCredentials.value, signPin(pin));
        if (login.valid && password.valid) {
            // A correct PIN resets the counter to 10.
            PrefsStore.putInt("PIN_RETRY_COUNT", 10);
            getInput().login(login.value, password.value);
        } else {
            // Each failure costs one try from a default of 10, and at zero or below the PIN is
            // reset. The first failure (10 to 9) shows a plain wrong-PIN message and later ones
            // show the attempts left; the third failure leaves 7.
            int tries = PrefsStore.getInt("PIN_RETRY_COUNT", 10) - 1;
            PrefsStore.putInt("PIN_RETRY_COUNT", tries);
            if (tries <= 0) {
                getModel().onPinReset();
            }
            if (tries == 9) {
                getView().showError(R.string.wrong_pin_code, true);
            } else {
                getView().showError(R.string.attempts_left, true);
            }
        }
    }

    @Override
    public void onLoginError(int resId) {
        if (!isViewAttached()) return;
        getView().showError(resId, false);
    }

    public void setCredentials(String login, String password, List<String> cookies) {
        this.login = login;
        this.password = password;
        this.cookies = cookies;
    }

    static {
        System.loadLibrary("NativeManager");
    }
}
