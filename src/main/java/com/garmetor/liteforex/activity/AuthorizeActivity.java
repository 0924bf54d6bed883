/*
 * Runs the sign-in flow and hands off to the web view screen. On create it shows a PIN fragment
 * when a PIN is stored and the login fragment otherwise, and each fragment is wired to a fresh
 * presenter and model with this activity as the callback target. Callbacks for demo, login
 * navigation, PIN save and reset, registration and reset password fill the login, password, cookie
 * and start-URL fields, and openMainScreen turns them into intent extras for WebViewActivity
 * before finishing. Registration and reset-password fragments are added over the current fragment.
 * onResume rewires presenters on fragments the fragment manager kept without one.
 */
package com.garmetor.liteforex.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentTransaction;

import com.garmetor.liteforex.MainApp;
import com.garmetor.liteforex.R;
import com.garmetor.liteforex.base.BasePresenter;
import com.garmetor.liteforex.base.ValueHolder;
import com.garmetor.liteforex.code.fragments.authorizePinFragment.AuthorizePinFragment;
import com.garmetor.liteforex.code.fragments.authorizePinFragment.AuthorizePinPresenter;
import com.garmetor.liteforex.code.fragments.authorizePinFragment.AuthorizePinRemoteSource;
import com.garmetor.liteforex.code.fragments.authorizePinFragment.listeners.ResultListener;
import com.garmetor.liteforex.login.LoginFragment;
import com.garmetor.liteforex.login.LoginMvpPresenter;
import com.garmetor.liteforex.login.LoginPresenter;
import com.garmetor.liteforex.webcallbacks.WebNavigationListener;
import com.garmetor.liteforex.core.ui.registration.RegistrationAdapter;
import com.garmetor.liteforex.core.ui.registration.RegistrationRouterFragment;
import com.garmetor.liteforex.core.ui.registration.RegistrationWebFragment;
import com.garmetor.liteforex.callbacks.ActionHandler;
import com.garmetor.liteforex.callbacks.ActionListener;
import com.garmetor.liteforex.core.screens.resetpassword.ResetPasswordValue;
import com.garmetor.liteforex.core.screens.resetpassword.ResetPasswordPresenter;
import com.garmetor.liteforex.core.screens.resetpassword.ResetPasswordFragment;
import com.garmetor.liteforex.core.screens.resetpassword.callback.ModelCallback;
import com.garmetor.liteforex.core.screens.resetpassword.callback.ViewCallback;
import com.garmetor.liteforex.base.BaseActivity;
import com.garmetor.liteforex.support.AppUtils;
import com.garmetor.liteforex.support.PrefsStore;
import com.garmetor.liteforex.support.SessionTimer;
import com.garmetor.liteforex.support.UrlConfigLoader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class AuthorizeActivity extends BaseActivity implements WebNavigationListener, ResultListener, ModelCallback,
        ActionListener {

    /**
     * Login and password are set by onNavigationRequest, cleared by onDemoRequested and
     * onPinReset, and passed to the login and PIN fragments.
     */
    private String login;
    private String password;
    /**
     * A non-empty list makes openMainScreen save the cookies and log the main event; null or empty
     * means demo mode.
     */
    private List<String> webCookies;
    /**
     * Either the demo URL from UrlConfigLoader or the URL passed with a navigation request;
     * forwarded only when non-empty.
     */
    private String startUrl;
    /**
     * Taken from the symbol extra; stays null when the extra is missing or empty.
     */
    private String targetSymbol;
    /**
     * Passed to the login fragment and updated by onRememberToggled. While it is true and no PIN
     * credentials are saved, a navigation request shows the PIN screen instead of the main screen.
     */
    private boolean pinRequired = true;

    /**
     * A stored PIN opens the PIN fragment in mode 2; onNavigationRequest uses mode 1 after a
     * login.
     */
    private void showAuthScreen() {
        if (PrefsStore.isPinSet()) {
            showPinFragment(2);
        } else {
            showLoginFragment();
        }
    }

    /**
     * Example: a symbol extra of "#ABC" starts with '#', so it is URL-encoded to "%23ABC" before
     * it is stored in targetSymbol.
     */
    private void readSymbolExtra() {

        if (getIntent().hasExtra("symbol")) {

            String intentSymbol = getIntent().getStringExtra("symbol");

            if (intentSymbol != null && !intentSymbol.equals("")) {
                try {
                    if (intentSymbol.startsWith("#")) {
                        intentSymbol = URLEncoder.encode(intentSymbol, "UTF-8");
                    }

                    targetSymbol = intentSymbol;

                    // With stored cookies the auth screen is bypassed: loadCookies calls
                    // onCookiesLoaded, which opens the main screen and finishes this activity.
                    if (MainApp.userSession.hasCookies()) {
                        MainApp.userSession.loadCookies(this::onCookiesLoaded);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The callback delivers a raw List, which is cast to a list of strings without checking its
     * elements.
     */
    @SuppressWarnings("unchecked")
    private void onCookiesLoaded(List list) {

        webCookies = (List<String>) list;

        openMainScreen();
    }

    /**
     * Builds the WebViewActivity intent from the current fields, so callers set login state before
     * calling it.
     */
    private void openMainScreen() {

        // Cookies are cleared before the new screen starts; the login cookies travel as an intent
        // extra instead.
        AppUtils.clearCookies(this);

        Intent intent = new Intent(this, WebViewActivity.class);

        if (webCookies != null && webCookies.size() > 0) {
            // The extra gets a new ArrayList built from the cookie list, and the same cookies are
            // saved to the shared session for later launches.
            intent.putExtra("webCookies", new ArrayList<>(webCookies));

            MainApp.userSession.saveCookies(webCookies);
            MainApp.logEvent("main_activity");
        } else {
            MainApp.logEvent("demo_activity");
        }

        if (targetSymbol != null) {
            intent.putExtra("targetSymbol", targetSymbol);
        }

        if (startUrl != null && !startUrl.equals("")) {
            intent.putExtra("startUrl", startUrl);
        }

        startActivity(intent);
        // The switch runs without animation, and finish removes this screen from the back stack.
        overridePendingTransition(0, 0);

        finish();
    }

    @Override
    public void onResumeHook() {
        super.onResumeHook();

        try {
            ResetPasswordFragment resetPasswordWebFragment;
            if (getSupportFragmentManager().findFragmentByTag("AuthorizeWebResetPasswordFragment") != null) {
                resetPasswordWebFragment =
                        (ResetPasswordFragment) getSupportFragmentManager().findFragmentByTag("AuthorizeWebResetPasswordFragment");

                if (resetPasswordWebFragment != null && resetPasswordWebFragment.isPresenterAttached()
                        && resetPasswordWebFragment.isAdded() && resetPasswordWebFragment.isVisible()) {
                    resetPasswordWebFragment.showLanguageChangeDialog();
                }
            }

            RegistrationWebFragment registrationWebFragment;
            if (getSupportFragmentManager().findFragmentByTag("AuthorizeWebRegistrationFragment") != null) {
                registrationWebFragment =
                        (RegistrationWebFragment) getSupportFragmentManager().findFragmentByTag(
                                "AuthorizeWebRegistrationFragment");

                if (registrationWebFragment != null && registrationWebFragment.hasPresenter()
                        && registrationWebFragment.isAdded() && registrationWebFragment.isVisible()) {
                    registrationWebFragment.showLanguageChangedDialog();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDemoRequested() {

        login = null;
        password = null;
        webCookies = null;

        startUrl = UrlConfigLoader.getDemoUrl();

        openMainScreen();
    }

    @Override
    public void onNavigationRequest(String theLogin, String thePassword, List<String> theCookies, String theStartUrl) {

        login = theLogin;
        password = thePassword;
        webCookies = theCookies;
        startUrl = theStartUrl;

        // The flag field of the stored PIN credentials tells whether they were saved.
        boolean credentialsSaved = PrefsStore.getPinCredentials().flag;

        if (credentialsSaved || !pinRequired) {
            if (credentialsSaved || pinRequired) {

                openMainScreen();
            } else {

                openMainScreen();
            }
        } else {
            showPinFragment(1);
        }
    }

    @Override
    public void onAction() {
        // The reset-password demo button, like the registration one.
        onDemoRequested();
    }

    @Override
    public void onPinReset() {

        PrefsStore.resetPin();

        login = null;
        password = null;
        webCookies = null;

        showLoginFragment();
    }

    @Override
    public void onRememberToggled(boolean checked) {

        pinRequired = checked;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ends the session timer before any UI is built.
        SessionTimer.endSession();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setTheme(R.style.WebAuthorizeActivity);
        setContentView(R.layout.activity_authorize);

        // The auth fragment is committed before readSymbolExtra, which may still skip it by
        // opening the main screen from stored cookies.
        showAuthScreen();

        readSymbolExtra();
    }

    @Override
    protected void onResume() {
        super.onResume();

        restoreOpenFragments();
    }

    /**
     * After recreation the fragment manager brings back added fragments without their presenters;
     * calling the show methods reuses the tagged instance, wires a new presenter, and commits no
     * transaction because the fragment is already added.
     */
    private void restoreOpenFragments() {
        ResetPasswordFragment resetPasswordWebFragment;
        if (getSupportFragmentManager().findFragmentByTag("AuthorizeWebResetPasswordFragment") != null) {
            resetPasswordWebFragment =
                    (ResetPasswordFragment) getSupportFragmentManager().findFragmentByTag("AuthorizeWebResetPasswordFragment");

            if (resetPasswordWebFragment != null && resetPasswordWebFragment.isAdded()
                    && !resetPasswordWebFragment.isPresenterAttached()) {
                showResetPasswordFragment();
            }
        }

        RegistrationWebFragment registrationWebFragment;
        if (getSupportFragmentManager().findFragmentByTag("AuthorizeWebRegistrationFragment") != null) {
            registrationWebFragment =
                    (RegistrationWebFragment) getSupportFragmentManager().findFragmentByTag(
                            "AuthorizeWebRegistrationFragment");

            if (registrationWebFragment != null && registrationWebFragment.isAdded()
                    && !registrationWebFragment.hasPresenter()) {
                showRegistrationFragment();
            }
        }
    }

    /**
     * Reuses the fragment found by tag or creates one, and builds a new presenter and model on
     * every call.
     */
    private void showLoginFragment() {

        LoginFragment fragment;

        if (getSupportFragmentManager().findFragmentByTag("AuthorizeLoginFragment") == null) {
            fragment = new LoginFragment();
        } else {
            fragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("AuthorizeLoginFragment");
        }

        fragment.setCredentials(login, password, pinRequired);

        BasePresenter presenter = new LoginMvpPresenter();
        ValueHolder model = new LoginPresenter();

        // Wiring order: the presenter gets its view, its input model and this activity, then the
        // model gets the presenter back, and only then is the presenter given to the fragment.
        presenter.setView(fragment);
        presenter.setInput(model);
        presenter.setModel(this);

        model.setValue(presenter);

        fragment.setPresenter(presenter);

        if (!fragment.isAdded()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Replace swaps out the PIN or login fragment already in the container.
            transaction.replace(R.id.contentWrapperView, fragment, "AuthorizeLoginFragment");
            transaction.commit();
        }
    }

    private void showPinFragment(int mode) {

        AuthorizePinFragment fragment;

        if (getSupportFragmentManager().findFragmentByTag("AuthorizePinFragment") == null) {
            fragment = new AuthorizePinFragment();
        } else {
            fragment = (AuthorizePinFragment) getSupportFragmentManager().findFragmentByTag("AuthorizePinFragment");
        }

        // The mode is set on reused fragments too, so an existing PIN fragment switches to the
        // requested mode.
        fragment.setMode(mode);

        AuthorizePinPresenter presenter = new AuthorizePinPresenter();

        // Credentials must be set before the presenter is wired. Null values come from onPinReset
        // or onDemoRequested.
        presenter.setCredentials(login, password, webCookies);

        AuthorizePinRemoteSource model = new AuthorizePinRemoteSource();

        presenter.setView(fragment);
        presenter.setInput(model);
        presenter.setModel(this);

        model.setValue(presenter);

        fragment.setPresenter(presenter);

        if (!fragment.isAdded()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.contentWrapperView, fragment, "AuthorizePinFragment");
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentByTag("AuthorizeWebResetPasswordFragment") != null) {
            ((ResetPasswordFragment) getSupportFragmentManager().findFragmentByTag("AuthorizeWebResetPasswordFragment")).handleBackPress();
            return;
        }

        if (getSupportFragmentManager().findFragmentByTag("AuthorizeWebRegistrationFragment") != null) {
            ((RegistrationWebFragment) getSupportFragmentManager().findFragmentByTag("AuthorizeWebRegistrationFragment"))
                    .handleBackPress();
            return;
        }

        handleBackPress();
    }

    private void showRegistrationFragment() {
        RegistrationWebFragment fragment;

        if (getSupportFragmentManager().findFragmentByTag("AuthorizeWebRegistrationFragment") == null) {
            fragment = new RegistrationWebFragment();
        } else {
            fragment = (RegistrationWebFragment) getSupportFragmentManager().findFragmentByTag(
                    "AuthorizeWebRegistrationFragment");
        }

        BasePresenter<ActionHandler, ActionListener, Object> presenter = new RegistrationRouterFragment();
        ValueHolder<Object> model = new RegistrationAdapter();

        presenter.setView(fragment);
        presenter.setInput(model);
        presenter.setModel(this);

        model.setValue(presenter);

        fragment.setPresenter(presenter);

        if (!fragment.isAdded()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Added over the current login or PIN fragment rather than replacing it, so that
            // fragment stays underneath.
            transaction.add(R.id.contentWrapperView, fragment, "AuthorizeWebRegistrationFragment");
            transaction.commit();
        }
    }

    @Override
    public void onRegistrationRequested() {
        showRegistrationFragment();
    }

    @Override
    public void onPinSaved() {
        openMainScreen();
    }

    @Override
    public void onResetPasswordRequested() {
        showResetPasswordFragment();
    }

    /**
     * Wires the fragment the same way as showRegistrationFragment, with this activity as the model
     * callback.
     */
    private void showResetPasswordFragment() {
        ResetPasswordFragment fragment;

        if (getSupportFragmentManager().findFragmentByTag("AuthorizeWebResetPasswordFragment") == null) {
            fragment = new ResetPasswordFragment();
        } else {
            fragment = (ResetPasswordFragment) getSupportFragmentManager().findFragmentByTag("AuthorizeWebResetPasswordFragment");
        }

        BasePresenter<ViewCallback, ModelCallback, Object> presenter = new ResetPasswordPresenter();
        ValueHolder<Object> model = new ResetPasswordValue();

        presenter.setView(fragment);
        presenter.setInput(model);
        presenter.setModel(this);

        model.setValue(presenter);

        fragment.setPresenter(presenter);

        if (!fragment.isAdded()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.contentWrapperView, fragment, "AuthorizeWebResetPasswordFragment");
            transaction.commit();
        }
    }
}
