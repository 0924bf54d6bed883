package com.garmetor.liteforex.webcallbacks;

/**
 * The login screen as its presenter sees it.
 */
public interface ScrollListener {
    void onScrollStart();

    void onScrollPosition(int fieldType, int messageResource);
}
