/*
 * Login screen that checks the email and password fields, switches between the form and a loading
 * view, and passes user actions to the presenter from getPresenter(). Sign-in, demo, registration
 * and password restore each first check UrlConfigLoader.isUrlsLoaded(). If the URLs are missing,
 * the action shows the loading view and fetches them; on success it goes on, and on failure or
 * error it shows a toast and returns to the form. Each fetch callback checks isActivityAlive()
 * before touching views. The presenter answers through showSuccess and showLoginError.
 */
package com.garmetor.liteforex.login;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.garmetor.liteforex.MainApp;
import com.garmetor.liteforex.R;
import com.garmetor.liteforex.base.BaseFragment;
import com.garmetor.liteforex.code.views.LightTextInputLayout;
import com.garmetor.liteforex.listeners.AuthUrlCallback;
import com.garmetor.liteforex.listeners.NavigationCallback;
import com.garmetor.liteforex.support.AppUtils;
import com.garmetor.liteforex.support.UrlConfigLoader;
import com.garmetor.liteforex.support.ViewSwitcher;
import com.garmetor.liteforex.webcallbacks.ScrollListener;
import com.garmetor.liteforex.webcallbacks.WebViewStateListener;

public class LoginFragment extends BaseFragment<WebViewStateListener> implements ScrollListener {
    private LightTextInputLayout emailLayout;
    private LightTextInputLayout passwordLayout;
    private TextInputEditText emailInput;
    private TextInputEditText passwordInput;

    private LinearLayout loadingView;
    private ImageView progressBar;
    private ImageView progressSuccess;
    private Animatable progressAnimation;
    /**
     * Credentials from setCredentials. bindViews copies them into the inputs when they are
     * non-null.
     */
    private String savedEmail;
    private String savedPassword;

    /**
     * Which input type togglePasswordVisibility applied last. It starts false, so the password
     * starts hidden.
     */
    private boolean passwordVisible = false;
    /**
     * Remember-password choice. setCredentials sets it, and toggleRememberPassword flips it.
     */
    private boolean rememberPassword = false;

    // Mode 0 shows the login form, mode 1 the loading view.
    private ViewSwitcher progressController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onCreateView calls bindViews, which registers the form
        // and the loading view with it.
        progressController = new ViewSwitcher();
        MainApp.logEvent("login_activity");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authorize_login, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The spinner can still be animating if the fragment is destroyed while the loading view
        // shows, so it is stopped before the reference is dropped.
        if (progressAnimation != null) {
            if (progressAnimation.isRunning()) {
                progressAnimation.stop();
            }
        }

        progressAnimation = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.toggleKeyboard(false, true, getContext());
    }

    @Override
    public void showSuccess() {
        // Swaps the spinner for the success icon inside the loading view. The selected view mode
        // does not change.
        progressBar.setVisibility(View.GONE);
        progressSuccess.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoginError(int fieldType, int messageResource) {
        // Returns to the form first. fieldType 1 puts the message under email and sets empty error
        // text on password, and 2 does the reverse. Any other value empties both. For example,
        // LoginPresenter sends 2 with login_error.
        progressController.select(0);

        if (fieldType == 1) {
            emailLayout.showErrorText(getString(messageResource));
        } else {
            emailLayout.showErrorText("");
        }

        if (fieldType == 2) {
            passwordLayout.showErrorText(getString(messageResource));
        } else {
            passwordLayout.showErrorText("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the user comes back, the loading view left from an earlier attempt is replaced by
        // the form.
        if (isActivityAlive()) {
            if (progressController != null) {
                progressController.select(0);
            }
        }
    }

    private void onEnterClick(View view) {
        checkAndLogin();
    }

    private void onDemoClick(View view) {
        runDemoLogin();
    }

    private void onRegistrationClick(View view) {
        openRegistration();
    }

    private void onRestoreClick(View view) {
        openRestore();
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Done on the keyboard submits the same way as the enter button. Returning false leaves
        // the event unconsumed, so the default editor action also runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            checkAndLogin();
        }
        return false;
    }

    /**
     * Flips the flag and the checkbox icon, and reports the new state through onRememberToggled.
     */
    private void toggleRememberPassword(ImageView imageView, View view) {
        if (rememberPassword) {
            rememberPassword = false;
            imageView.setImageResource(R.drawable.checkbox_authorize_clear);
            getPresenter().onRememberToggled(false);
        } else {
            rememberPassword = true;
            imageView.setImageResource(R.drawable.checkbox_authorize);
            getPresenter().onRememberToggled(true);
        }
    }

    /**
     * Trims both fields first. If either field is empty, not_all_fields_filled is shown under the
     * email field, even when only the password is empty. Otherwise a trimmed password under 8
     * characters fails with min_len_pass_validation. For example, "  abc1234 " trims to 7
     * characters and fails, while "abcd1234" passes.
     */
    private boolean validateFields() {
        String login = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();

        boolean result = !login.equals("") && !password.equals("");

        if (!result) {
            showFieldError(1, R.string.not_all_fields_filled);
            return false;
        } else {
            if (password.length() < 8) {
                showFieldError(2, R.string.min_len_pass_validation);
                return false;
            }

            return true;
        }
    }

    /**
     * Only codes 1 and 2 map to a field, and other codes show nothing. Unlike showLoginError, it
     * leaves the error on the other field as it is.
     */
    private void showFieldError(int field, int message) {
        if (field == 1) {
            emailLayout.showErrorText(getString(message));
        }

        if (field == 2) {
            passwordLayout.showErrorText(getString(message));
        }
    }

    /**
     * Hides the keyboard and validates. Only when the fields pass does it show the loading view,
     * reset both field styles and send the trimmed values. A failed login comes back later through
     * showLoginError, which returns to the form.
     */
    private void attemptLogin() {
        AppUtils.toggleKeyboard(false, true, getActivity());

        if (!validateFields()) {
            return;
        }

        progressController.select(1);
        emailLayout.resetStyle();
        passwordLayout.resetStyle();

        getPresenter().onLoginClicked(emailInput.getText().toString().trim(), passwordInput.getText().toString().trim());
    }


    /**
     * Demo path. After a successful fetch it calls onDemoClicked, which through the presenter also
     * shows the success icon, and then selects the form. When the URLs are already loaded it calls
     * onDemoClicked and selects the loading view.
     */
    private void runDemoLogin() {
        if (!UrlConfigLoader.isUrlsLoaded()) {
            progressController.select(1);
            UrlConfigLoader.fetchUrls(new AuthUrlCallback() {
                @Override
                public void onSuccess() {
                    if (isActivityAlive()) {
                        getPresenter().onDemoClicked();
                        progressController.select(0);
                    }
                }

                @Override
                public void onFailure() {
                    if (isActivityAlive()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
                        progressController.select(0);
                    }
                }

                @Override
                public void onError() {
                    if (isActivityAlive()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                        progressController.select(0);
                    }
                }
            });

        } else {
            getPresenter().onDemoClicked();
            progressController.select(1);
        }
    }

    /**
     * Sign-in path. After a successful fetch it selects the form before attemptLogin, so the
     * loading view comes back only if validation passes.
     */
    private void checkAndLogin() {
        if (!UrlConfigLoader.isUrlsLoaded()) {
            progressController.select(1);
            UrlConfigLoader.fetchUrls(new AuthUrlCallback() {
                @Override
                public void onSuccess() {
                    if (isActivityAlive()) {
                        progressController.select(0);
                        attemptLogin();
                    }
                }

                @Override
                public void onFailure() {
                    if (isActivityAlive()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
                        progressController.select(0);
                    }
                }

                @Override
                public void onError() {
                    if (isActivityAlive()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                        progressController.select(0);
                    }
                }
            });
        } else {
            attemptLogin();
        }
    }

    /**
     * Same fetch-then-continue steps as runDemoLogin, ending in onRegistrationClicked. When the
     * URLs are already loaded, the view mode is left unchanged.
     */
    private void openRegistration() {
        if (!UrlConfigLoader.isUrlsLoaded()) {
            progressController.select(1);
            UrlConfigLoader.fetchUrls(new AuthUrlCallback() {
                @Override
                public void onSuccess() {
                    if (isActivityAlive()) {
                        getPresenter().onRegistrationClicked();
                        progressController.select(0);
                    }
                }

                @Override
                public void onFailure() {
                    if (isActivityAlive()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
                        progressController.select(0);
                    }
                }

                @Override
                public void onError() {
                    if (isActivityAlive()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                        progressController.select(0);
                    }
                }
            });

        } else {
            getPresenter().onRegistrationClicked();
        }
    }

    /**
     * Same as openRegistration, but it goes on with onRestorePasswordClicked.
     */
    private void openRestore() {
        if (!UrlConfigLoader.isUrlsLoaded()) {
            progressController.select(1);
            UrlConfigLoader.fetchUrls(new AuthUrlCallback() {
                @Override
                public void onSuccess() {
                    if (isActivityAlive()) {
                        getPresenter().onRestorePasswordClicked();
                        progressController.select(0);
                    }
                }

                @Override
                public void onFailure() {
                    if (isActivityAlive()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
                        progressController.select(0);
                    }
                }

                @Override
                public void onError() {
                    if (isActivityAlive()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
                        progressController.select(0);
                    }
                }
            });

        } else {
            getPresenter().onRestorePasswordClicked();
        }
    }

    private void onPasswordShowClick(ImageView imageView, View view) {
        togglePasswordVisibility(imageView, passwordInput);
    }

    /**
     * Does nothing when either view is null or the activity is gone. After the input type changes,
     * the cursor is put after the last character so typing continues at the end.
     */
    private void togglePasswordVisibility(ImageView imageView, TextInputEditText editText) {
        if (imageView != null && editText != null && isActivityAlive()) {
            if (passwordVisible) {
                passwordVisible = false;
                // Hidden state: the password variation masks the characters, and the icon gets the
                // inactive color.
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                imageView.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.colorAuthorizePasswordInactiveIcon), PorterDuff.Mode.SRC_ATOP));
            } else {
                passwordVisible = true;
                // Shown state: the visible-password variation shows the characters, and the icon
                // gets the active color.
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                imageView.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.colorAuthorizePasswordIcon), PorterDuff.Mode.SRC_ATOP));
            }
            editText.setSelection(editText.length());
        }
    }

    private void bindViews(View view) {
        LinearLayout mainView = view.findViewById(R.id.loginMainView);
        emailLayout = view.findViewById(R.id.emailInputLayout);
        emailInput = view.findViewById(R.id.emailInput);
        passwordLayout = view.findViewById(R.id.passwordInputLayout);
        passwordInput = view.findViewById(R.id.passwordInput);
        loadingView = view.findViewById(R.id.loadingView);
        progressBar = view.findViewById(R.id.progressBar);
        progressSuccess = view.findViewById(R.id.progressSuccess);
        // The cast requires the progress bar's drawable to be Animatable. onDestroy and the
        // loading-view listener both use this reference.
        progressAnimation = (Animatable) progressBar.getDrawable();
        FrameLayout passwordShowButton = view.findViewById(R.id.passwordShowButton);
        ImageView passwordShowIcon = view.findViewById(R.id.passwordShowIcon);
        passwordShowButton.setOnClickListener(viewx -> onPasswordShowClick(passwordShowIcon, viewx));

        Button enterButton = view.findViewById(R.id.enterButton);
        Button demoButton = view.findViewById(R.id.demoButton);
        TextView registrationText = view.findViewById(R.id.registrationText);
        TextView restorePasswordView = view.findViewById(R.id.restorePasswordView);

        enterButton.setOnClickListener(viewx -> onEnterClick(viewx));
        demoButton.setOnClickListener(viewx -> onDemoClick(viewx));
        registrationText.setOnClickListener(viewx -> onRegistrationClick(viewx));
        restorePasswordView.setOnClickListener(viewx -> onRestoreClick(viewx));

        passwordInput.setOnEditorActionListener((textView, actionId, keyEvent) -> onEditorAction(textView, actionId, keyEvent));

        LinearLayout rememberPasswordView = view.findViewById(R.id.rememberPasswordView);
        ImageView rememberPasswordIconView = view.findViewById(R.id.rememberPasswordIconView);

        rememberPasswordView.setOnClickListener(viewx -> toggleRememberPassword(rememberPasswordIconView, viewx));

        // Mode 0 is the form. Mode 1 is the loading view, whose listener starts the spinner in
        // onForward and stops it in onBack.
        progressController.addPersistentView(0, mainView, true);
        progressController.addViewWithListener(1, loadingView, new NavigationCallback() {
            @Override
            public void onBack() {
                progressAnimation.stop();
            }

            @Override
            public void onForward() {
                progressAnimation.start();
            }
        });


        // Only credentials stored before this runs reach the inputs. Because this runs on every
        // onCreateView, a recreated view also gets them.
        if (savedEmail != null) {
            emailInput.setText(savedEmail);
        }

        if (savedPassword != null) {
            passwordInput.setText(savedPassword);
        }


    }

    /**
     * Only stores the values for bindViews and touches no views. Values set after the view is
     * built appear only when the view is created again.
     */
    public void setCredentials(String login, String password, boolean remember) {
        savedEmail = login;
        savedPassword = password;
        rememberPassword = remember;
    }
}
