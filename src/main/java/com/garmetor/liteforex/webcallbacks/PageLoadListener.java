package com.garmetor.liteforex.webcallbacks;

import java.util.List;

/**
 * LoginPresenter's results: a signed-in session, or a message for a field.
 */
public interface PageLoadListener {
    void onPageRequest(String login, String password, List<String> cookies, String url);

    void onScrollChanged(int code, int message);
}
