/*
 * Takes a login and password pair to sign in with.
 */
package com.garmetor.liteforex.webcallbacks;

public interface UrlPairListener {
    void login(String login, String password);
}
