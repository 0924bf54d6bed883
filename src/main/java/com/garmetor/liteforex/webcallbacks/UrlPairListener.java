package com.garmetor.liteforex.webcallbacks;

public interface UrlPairListener {
    void onUrlPair(String login, String password);
}
