package com.garmetor.liteforex.code.fragments.authorizePinFragment.listeners;

import java.util.List;

public interface ResultListener {

    void onDismiss();
    void onReset();

    /**
     * Takes the same four values as ResponseListener.onResponse.
     */
    void onNavigationRequest(String htmlPage, String url, List<String> paths, String error);

}
