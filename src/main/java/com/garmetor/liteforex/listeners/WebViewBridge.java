/*
 * Fingerprint outcomes: the FingerprintManagerCompat events (start, help, failure, error,
 * success), plus the stored password being decrypted, being unreadable, or its key being
 * unavailable.
 */
package com.garmetor.liteforex.listeners;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

/**
 * What FingerprintAuth reports to the PIN screen.
 */
public interface WebViewBridge {
    void onPasswordUnreadable();

    void onAuthenticationStarted();

    void onAuthenticationFailed();

    void onAuthenticationError(int errMsgId, CharSequence errMsg);

    void onPasswordDecrypted(String password);

    void onAuthenticationHelp(int helpMsgId, CharSequence helpString);

    void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result);

    void onKeyUnavailable();
}
