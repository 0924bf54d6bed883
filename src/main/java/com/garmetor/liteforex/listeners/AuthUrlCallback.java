package com.garmetor.liteforex.listeners;

/**
 * Outcome of loading the URL configuration: loaded, answered without usable URLs, or unreachable.
 */
public interface AuthUrlCallback {
    void onSuccess();

    void onFailure();

    void onError();
}
