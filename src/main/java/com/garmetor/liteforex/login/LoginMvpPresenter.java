/*
 * Presenter that relays between the login fragment, the request object from getInput() and the
 * model from getModel(). Fragment actions go to getModel(), except sign-in, which goes to
 * getInput(). Results of the network call come back through onLoginSuccess and onLoginError. Both
 * check isViewAttached() first, because they arrive later and the fragment may be gone by then.
 */
package com.garmetor.liteforex.login;

import com.garmetor.liteforex.base.BasePresenter;
import com.garmetor.liteforex.webcallbacks.PageLoadListener;
import com.garmetor.liteforex.webcallbacks.ScrollListener;
import com.garmetor.liteforex.webcallbacks.UrlPairListener;
import com.garmetor.liteforex.webcallbacks.WebNavigationListener;
import com.garmetor.liteforex.webcallbacks.WebViewStateListener;

import java.util.List;

public class LoginMvpPresenter extends BasePresenter<ScrollListener, WebNavigationListener, UrlPairListener> implements WebViewStateListener, PageLoadListener {

    @Override
    public void onLoginSuccess(String login, String password, List<String> cookies, String url) {
        if (isViewAttached()) {
            // Passes the credentials, the Set-Cookie values and the target URL to the model.
            getModel().onNavigationRequest(login, password, cookies, url);
        }
    }

    @Override
    public void onRememberToggled(boolean remember) {
        getModel().onRememberToggled(remember);
    }

    @Override
    public void onDemoClicked() {
        // Shows the success icon on the fragment before asking the model for the demo.
        getView().showSuccess();
        getModel().onDemoRequested();
    }

    @Override
    public void onLoginClicked(String login, String password) {
        // Forwards the credentials from the fragment to LoginPresenter.login.
        getInput().login(login, password);
    }

    @Override
    public void onRestorePasswordClicked() {
        getModel().onResetPasswordRequested();
    }

    @Override
    public void onRegistrationClicked() {
        getModel().onRegistrationRequested();
    }

    @Override
    public void onLoginError(int fieldType, int message) {
        if (isViewAttached()) {
            getView().showLoginError(fieldType, message);
        }
    }
}
