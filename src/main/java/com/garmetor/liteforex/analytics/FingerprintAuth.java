/*
 * Adds fingerprint unlock to a password kept under a keystore RSA key. storeEncryptedPassword
 * encrypts the password with the public key on a background LooperThread and saves it in
 * preferences. startAuthentication asks the fingerprint manager to unlock a cipher set up with the
 * private key. On success, the inner callback decrypts the saved password with that cipher and
 * reports the outcome through the WebViewBridge listener. Readiness is worked out again on every
 * call from the hardware, lock-screen and enrollment state.
 */
package com.garmetor.liteforex.analytics;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.garmetor.liteforex.MainApp;
import com.garmetor.liteforex.listeners.WebViewBridge;
import com.garmetor.liteforex.support.LooperThread;
import com.garmetor.liteforex.support.PrefsStore;

import javax.crypto.Cipher;

public final class FingerprintAuth
{
    // ------ CONSTANTS
    private static final String
            FP_PASSWORD = "FINGERPRINT_ENCODED";

    // ------ VARIABLES
    private LooperThread queue = null;
    /**
     * Created by each startAuthentication call, so cancel has no effect before the first one.
     */
    private AuthCallback authCallback;
    private final WebViewBridge listener;

    // ------ CONSTRUCTORS
    public FingerprintAuth(WebViewBridge listener)
    {
        this.listener = listener;
        queue = new LooperThread("fingerprintQueue");
    }

    // ------ CHECKERS

    private static boolean isHardwareAvailable()
    {
        return FingerprintManagerCompat.from(MainApp.appContext).isHardwareDetected();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static int getState()
    {
        Context context = MainApp.appContext;
        if(isHardwareAvailable())
        {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if(!km.isKeyguardSecure())
            {
                return 1; // lock screen disabled
            }
            else if(!FingerprintManagerCompat.from(context).hasEnrolledFingerprints())
            {
                return 2; // no fingerprints in system settings
            }
            else
                return 3; // ready
        }
        return 0;  // no fp scanner available
    }

    public static void clearStoredFingerprint()
    {
        PrefsStore.putString(FP_PASSWORD, "");
    }

    // ------ TOOLS

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static boolean hasState(int state)
    {
        return getState() == state;
    }

    public static boolean isFingerprintReady()
    {
        return isHardwareAvailable() && hasState(3);
    }


    public void cancel()
    {
        if(authCallback != null)
            authCallback.cancelSignal();
    }

    public void startAuthentication()
    {
        // When the device is not ready, nothing happens and the listener gets no callback at all.
        if(hasState(3))
        {
            FingerprintManagerCompat.CryptoObject cryptoObject = KeystoreCipher.getCryptoObject();
            // A null crypto object means the key could not be prepared; for example,
            // KeystoreCipher deletes a permanently invalidated key. The stored ciphertext can then
            // no longer be decrypted, so it is cleared and the listener is told.
            if(cryptoObject != null)
            {
                authCallback = new AuthCallback();
                authCallback.authenticate(cryptoObject);
                listener.onAuthenticationStarted();
            }
            else
            {
                clearStoredFingerprint();
                listener.onKeyUnavailable();
            }
        }
    }

    public void storeEncryptedPassword(String pass)
    {
        // Only hardware is checked, not enrollment. The lambda captures pass and encrypts it later
        // on the queue thread, so the preference is not yet written when this method returns.
        if(!isHardwareAvailable())
            return;

        queue.post(() -> PrefsStore.putString(FP_PASSWORD, KeystoreCipher.encrypt(pass)));
    }

    // ------ INTERNAL MODULES

    private class AuthCallback extends FingerprintManagerCompat.AuthenticationCallback
    {
        /**
         * Set in authenticate, which always runs before the fingerprint manager can call back, so
         * the callbacks below can dereference it.
         */
        private CancellationSignal cancellationSignal;

        void cancelSignal()
        {
            if(cancellationSignal != null)
                cancellationSignal.cancel();
        }

        // authentication error
        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errMsg)
        {
            // cancel() makes the manager report a cancellation error. Checking the signal keeps
            // that expected error from reaching the listener.
            if(!cancellationSignal.isCanceled())
                listener.onAuthenticationError(errMsgId, errMsg);
        }

        // authentication failed
        @Override
        public void onAuthenticationFailed()
        {
            listener.onAuthenticationFailed();
        }

        // authentication help
        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
        {
            listener.onAuthenticationHelp(helpMsgId, helpString);
        }

        // authentication succeeded
        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result)
        {
            // This is the cipher from getCryptoObject, now unlocked for the private key by the
            // fingerprint match.
            Cipher cipher = result.getCryptoObject().getCipher();
            String password = KeystoreCipher.decrypt(PrefsStore.getString(FP_PASSWORD, ""), cipher);
            // Both a decrypt failure (null) and an empty result count as unreadable.
            // onAuthenticationSucceeded is still reported afterwards in either case.
            if(password == null || password.equals(""))
            {
                listener.onPasswordUnreadable();
            }
            else
            {
                listener.onPasswordDecrypted(password);
            }
            listener.onAuthenticationSucceeded(result);
        }

        void authenticate(FingerprintManagerCompat.CryptoObject cryptoObject)
        {
            cancellationSignal = new CancellationSignal();
            Context ctx = MainApp.appContext;
            FingerprintManagerCompat.from(ctx).authenticate(cryptoObject, 0, cancellationSignal, this, null);
        }
    }
}
