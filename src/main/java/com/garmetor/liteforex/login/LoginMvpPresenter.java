package com.garmetor.liteforex.login;

import com.garmetor.liteforex.base.BasePresenter;
import com.garmetor.liteforex.webcallbacks.PageLoadListener;
import com.garmetor.liteforex.webcallbacks.ScrollListener;
import com.garmetor.liteforex.webcallbacks.UrlPairListener;
import com.garmetor.liteforex.webcallbacks.WebNavigationListener;
import com.garmetor.liteforex.webcallbacks.WebViewStateListener;

import java.util.List;

/**
 * The view is a ScrollListener, the model a WebNavigationListener and the input a UrlPairListener.
 * This class routes calls between them.
 */
public class LoginMvpPresenter extends BasePresenter<ScrollListener, WebNavigationListener, UrlPairListener> implements WebViewStateListener, PageLoadListener {

    @Override
    public void onPageRequest(String login, String password, List<String> cookies, String url) {
        // Responses can arrive after the view detaches. They are dropped in that case.
        if (isViewAttached()) {
            getModel().onNavigationRequest(login, password, cookies, url);
        }
    }

    @Override
    public void onLoadingToggled(boolean loading) {
        getModel().onRefreshToggled(loading);
    }

    @Override
    public void onLoadStarted() {
        // Swaps the spinner for the success image before the model navigates.
        getView().onScrollStart();
        getModel().onBackRequested();
    }

    @Override
    public void onPageMessage(String login, String password) {
        // Forwards the credentials from the fragment to LoginPresenter.onUrlPair.
        getInput().onUrlPair(login, password);
    }

    @Override
    public void onPageReady() {
        getModel().onErrorDismissed();
    }

    @Override
    public void onPageCleared() {
        getModel().onReloadRequested();
    }

    @Override
    public void onScrollChanged(int code, int message) {
        // Results that arrive after the view detaches are dropped.
        if (isViewAttached()) {
            getView().onScrollPosition(code, message);
        }
    }
}
