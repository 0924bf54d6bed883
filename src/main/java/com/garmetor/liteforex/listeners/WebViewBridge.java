package com.garmetor.liteforex.listeners;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

/**
 * What FingerprintAuth reports to the PIN screen.
 */
public interface WebViewBridge {
    void clearCache();

    void onResume();

    void onPause();

    void setTitle(int id, CharSequence message);

    void loadUrl(String password);

    void setSubtitle(int id, CharSequence message);

    void setNavigationListener(FingerprintManagerCompat.AuthenticationResult result);

    void reload();
}
