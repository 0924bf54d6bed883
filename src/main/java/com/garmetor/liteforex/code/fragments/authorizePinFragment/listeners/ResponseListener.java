package com.garmetor.liteforex.code.fragments.authorizePinFragment.listeners;

import java.util.List;

public interface ResponseListener {
    /**
     * Delivers a loaded page with its URL and paths; error may accompany them.
     */
    void onResponse(String htmlPage, String url, List<String> paths, String error);

    void onStatus(int status);
}
