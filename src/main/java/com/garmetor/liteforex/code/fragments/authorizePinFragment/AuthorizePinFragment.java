/*
 * Drives a four-digit PIN pad that either creates a PIN (mode 1, typed twice and compared) or
 * checks one (mode 2, typed or released by fingerprint), and hands the result to the presenter.
 * Digit buttons feed appendDigit, which redraws the dots and, on the fourth digit, locks input and
 * calls checkConnectionThenSubmit; that loads the URL config if needed, and then submitPin
 * switches to the loading screen and calls the presenter. The presenter answers through
 * showSuccess or showError, and showError clears both entries and unlocks the pad. setMode has to
 * be called before onCreateView, because initViews and the fingerprint callbacks read mode. The
 * fields pinInput, firstPinInput and inputLocked carry the state that all of these paths share.
 */
package com.garmetor.liteforex.code.fragments.authorizePinFragment;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.garmetor.liteforex.MainApp;
import com.garmetor.liteforex.R;
import com.garmetor.liteforex.base.BaseFragment;
import com.garmetor.liteforex.code.fragments.authorizePinFragment.listeners.ErrorListener;
import com.garmetor.liteforex.code.fragments.authorizePinFragment.listeners.StateListener;
import com.garmetor.liteforex.analytics.FingerprintAuth;
import com.garmetor.liteforex.listeners.AuthUrlCallback;
import com.garmetor.liteforex.listeners.NavigationCallback;
import com.garmetor.liteforex.listeners.WebViewBridge;
import com.garmetor.liteforex.support.PrefsStore;
import com.garmetor.liteforex.support.UrlConfigLoader;
import com.garmetor.liteforex.support.ViewSwitcher;

/**
 * AuthorizePinFragment provides PIN pad UI for secure authentication.
 * Handles both PIN creation (first time) and PIN verification, with optional fingerprint auth.
 */
public class AuthorizePinFragment extends BaseFragment<ErrorListener> implements StateListener {
    /**
     * 1 selects PIN creation and 2 selects PIN entry; any other value leaves the title unset and
     * makes submitPin do nothing.
     */
    private int mode;
    private ImageView fingerprintIcon;
    private FrameLayout removeButton;
    private ViewSwitcher screenSwitcher;
    private LinearLayout pinDotsLayout;
    private TextView titleText;
    /**
     * Digits typed so far, at most four; the fingerprint path also overwrites it with the
     * decrypted PIN.
     */
    private String pinInput = "";
    /**
     * In create mode this holds the first entry until the confirmation is typed; an empty string
     * means the first entry is still pending.
     */
    private String firstPinInput = "";
    /**
     * Set once four digits are in and submission has started; it blocks typing, deletion and the
     * reset dialog until a failure path or showError clears it.
     */
    private boolean inputLocked = false;
    /**
     * Built once in onCreate; it stays null if the activity was not alive then, and
     * showResetDialog then does nothing.
     */
    private AlertDialog resetDialog;
    private ImageView successIcon;
    private ImageView progressIcon;
    private Animatable progressAnimation;
    /**
     * Tint for each PIN dot and for the delete icon; it is built in initViews, so renderPinDots
     * needs initViews to have run first.
     */
    private PorterDuffColorFilter dotTintFilter;
    private FingerprintAuth fingerprintManager;

    /**
     * Creates the fingerprint helper with callbacks that turn its events into title text and an
     * icon shake; listening itself only begins in onResume.
     */
    private void setupFingerprint() {
        fingerprintManager = new FingerprintAuth(new WebViewBridge() {
            @Override
            public void onPasswordUnreadable() {
                // Fingerprint error - allow retry
                titleText.setText(R.string.fingerprint_error);
            }

            @Override
            public void onAuthenticationStarted() {
                // The icon and the combined prompt appear only in entry mode, and only when
                // fingerprint is ready on the device.
                if (mode == 2 && FingerprintAuth.isFingerprintReady()) {
                    fingerprintIcon.setVisibility(View.VISIBLE);
                    titleText.setText(R.string.enter_code_or_finger);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // Fingerprint not recognized - allow retry
                titleText.setText(R.string.try_again);
                shakeFingerprintIcon();
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence msg) {
                titleText.setText(msg.toString());
                shakeFingerprintIcon();
            }

            @Override
            public void onPasswordDecrypted(String password) {
                // Fingerprint unlocked the stored PIN
                onFingerprintAuthenticated(password);
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence subtitle) {
                titleText.setText(subtitle.toString());
                shakeFingerprintIcon();
            }

            // Left empty; the fragment acts only once onPasswordDecrypted supplies the stored PIN.
            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            }

            @Override
            public void onKeyUnavailable() {
            }
        });
    }

    /**
     * Looks up the views, wires each keypad button, sets the title for the current mode, and
     * registers the pad as screen 0 and the loading view as screen 1 of the switcher.
     */
    private void initViews(View v) {
        LinearLayout pinView = v.findViewById(R.id.pinMainView);
        fingerprintIcon = v.findViewById(R.id.fingerPrintImage);
        titleText = v.findViewById(R.id.pinTopTitle);
        pinDotsLayout = v.findViewById(R.id.pinCodeBox);
        LinearLayout loadingView = v.findViewById(R.id.loadingView);
        successIcon = v.findViewById(R.id.progressSuccess);
        progressIcon = v.findViewById(R.id.progressBar);
        progressAnimation = (Animatable) progressIcon.getDrawable();
        // Kept hidden until the fingerprint helper reports that authentication started in entry
        // mode.
        fingerprintIcon.setVisibility(View.GONE);

        // Numeric keypad buttons - wired via lambdas to named handlers
        TextView btn1 = v.findViewById(R.id.setNumeric1);
        TextView btn2 = v.findViewById(R.id.setNumeric2);
        TextView btn3 = v.findViewById(R.id.setNumeric3);
        TextView btn4 = v.findViewById(R.id.setNumeric4);
        TextView btn5 = v.findViewById(R.id.setNumeric5);
        TextView btn6 = v.findViewById(R.id.setNumeric6);
        TextView btn7 = v.findViewById(R.id.setNumeric7);
        TextView btn8 = v.findViewById(R.id.setNumeric8);
        TextView btn9 = v.findViewById(R.id.setNumeric9);
        TextView btn0 = v.findViewById(R.id.setNumeric0);
        TextView forgotBtn = v.findViewById(R.id.rememberPassword);
        removeButton = v.findViewById(R.id.removeNumeric);

        btn1.setOnClickListener(ignored -> onDigit1Click(ignored));
        btn2.setOnClickListener(ignored -> onDigit2Click(ignored));
        btn3.setOnClickListener(ignored -> onDigit3Click(ignored));
        btn4.setOnClickListener(ignored -> onDigit4Click(ignored));
        btn5.setOnClickListener(ignored -> onDigit5Click(ignored));
        btn6.setOnClickListener(ignored -> onDigit6Click(ignored));
        btn7.setOnClickListener(ignored -> onDigit7Click(ignored));
        btn8.setOnClickListener(ignored -> onDigit8Click(ignored));
        btn9.setOnClickListener(ignored -> onDigit9Click(ignored));
        btn0.setOnClickListener(ignored -> onDigit0Click(ignored));
        removeButton.setOnClickListener(ignored -> onDeleteClick(ignored));

        // Show "create pin" mode
        if (mode == 1) {
            // In create mode the forgot link is hidden and never gets a click listener.
            forgotBtn.setVisibility(View.GONE);
            titleText.setText(R.string.create_pin_title);
        }

        // Show "enter code" mode
        else if (mode == 2) {
            // The forgot link is wired only in entry mode.
            forgotBtn.setOnClickListener(ignored -> onForgotClick(ignored));
            titleText.setText(R.string.enter_code);
        }

        dotTintFilter = new PorterDuffColorFilter(
                ContextCompat.getColor(getActivity(), R.color.colorAuthorizePinColor),
                PorterDuff.Mode.SRC_ATOP
        );
        ((ImageView) v.findViewById(R.id.removeNumericIcon)).setColorFilter(dotTintFilter);

        // submitPin and showError switch between these indices: 0 is the pad and 1 is the loading
        // view.
        screenSwitcher.addPersistentView(0, pinView, true);
        // Ties the spinner to the loading screen: it starts when that screen is shown and stops
        // when the switcher leaves it.
        screenSwitcher.addViewWithListener(1, loadingView, new NavigationCallback() {
            @Override
            public void onBack() {
                progressAnimation.stop();
            }

            @Override
            public void onForward() {
                progressAnimation.start();
            }
        });

        // With no digits entered, this draws four empty dots.
        renderPinDots();
    }

    // Keypad click handlers; digit buttons append their digit to the PIN input.
    private void onDigit1Click(View btn) {
        appendDigit("1");
    }

    private void onDigit2Click(View btn) {
        appendDigit("2");
    }

    private void onDeleteClick(View btn) {
        removeLastDigit();
    }

    private void onForgotClick(View btn) {
        showResetDialog();
    }

    private void onDigit3Click(View btn) {
        appendDigit("3");
    }

    private void onDigit4Click(View btn) {
        appendDigit("4");
    }

    private void onDigit5Click(View btn) {
        appendDigit("5");
    }

    private void onDigit6Click(View btn) {
        appendDigit("6");
    }

    private void onDigit7Click(View btn) {
        appendDigit("7");
    }

    private void onDigit8Click(View btn) {
        appendDigit("8");
    }

    private void onDigit9Click(View btn) {
        appendDigit("9");
    }

    private void onDigit0Click(View btn) {
        appendDigit("0");
    }

    /**
     * Clears the PIN stored for fingerprint use, then tells the presenter the PIN is forgotten.
     */
    private void onResetConfirmed(DialogInterface di, int which) {
        FingerprintAuth.clearStoredFingerprint();
        getPresenter().onPinForgotten();
    }

    /**
     * Submits at once when the URL config is loaded; otherwise it fetches the config first and
     * submits on success. On failure or error it shows a toast and resets the pad (empty input,
     * delete button hidden, input unlocked) so the user can type again. Each callback checks the
     * activity first, because it may arrive after the screen is gone.
     */
    private void checkConnectionThenSubmit() {
        if (!UrlConfigLoader.isUrlsLoaded()) {
            UrlConfigLoader.fetchUrls(new AuthUrlCallback() {
                @Override
                public void onSuccess() {
                    if (isActivityAlive()) {
                        submitPin();
                    }
                }

                @Override
                public void onFailure() {
                    if (isActivityAlive()) {
                        Toast.makeText(
                                getActivity(),
                                getResources().getString(R.string.unknown_error),
                                Toast.LENGTH_SHORT
                        ).show();
                        pinInput = "";
                        renderPinDots();
                        removeButton.setVisibility(View.GONE);
                        inputLocked = false;
                    }
                }

                @Override
                public void onError() {
                    if (isActivityAlive()) {
                        Toast.makeText(
                                getActivity(),
                                getResources().getString(R.string.connection_error),
                                Toast.LENGTH_SHORT
                        ).show();
                        pinInput = "";
                        renderPinDots();
                        removeButton.setVisibility(View.GONE);
                        inputLocked = false;
                    }
                }
            });
        } else {
            submitPin();
        }
    }

    /**
     * Skips the keypad: the decrypted PIN replaces whatever was typed and goes through the same
     * submit flow.
     */
    private void onFingerprintAuthenticated(String password) {
        pinInput = password;
        checkConnectionThenSubmit();
    }

    private void createResetDialog() {
        if (!isActivityAlive()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
        builder.setMessage(R.string.reset_pin_dialog);
        // Not cancelable, so only OK, which runs the reset, or Cancel closes it.
        builder.setCancelable(false);
        builder.setPositiveButton(
                android.R.string.ok,
                (dialog, id) -> onResetConfirmed(dialog, id)
        );
        builder.setNegativeButton(
                android.R.string.cancel,
                (dialog, id) -> dialog.dismiss()
        );
        resetDialog = builder.create();
    }

    /**
     * Rebuilds the four dots from scratch on each call. totalDots counts down from 4 to 1, and
     * each dot is empty while totalDots exceeds the entered count. Each new dot is inserted at
     * index 0, so the first one made ends up on the right. With two digits entered, passes 4 and 3
     * give empty dots and passes 2 and 1 give full dots, so the full dots appear on the left.
     */
    private void renderPinDots() {
        if (pinInput == null || !isActivityAlive()) return;
        int filledCount = pinInput.length();
        int totalDots = 4;
        int dotColor = ContextCompat.getColor(getActivity(), android.R.color.white);
        int dotSize = getResources().getDimensionPixelSize(R.dimen.white_pin_dots_size);
        int dotMargin = getResources().getDimensionPixelSize(R.dimen.white_pin_dots_margin);
        pinDotsLayout.removeAllViews();
        do {
            ImageView dot = new ImageView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
            params.setMargins(dotMargin, 0, dotMargin, 0);
            dot.setLayoutParams(params);
            dot.setColorFilter(new PorterDuffColorFilter(dotColor, PorterDuff.Mode.SRC_ATOP));

            // Show filled or empty circle based on PIN input
            if (totalDots > filledCount) {
                dot.setImageResource(R.drawable.ic_circle_empty);
            } else {
                dot.setImageResource(R.drawable.ic_circle_full);
            }
            // This tint replaces the white filter set a few lines above.
            dot.setColorFilter(dotTintFilter);
            pinDotsLayout.addView(dot, 0);
            totalDots--;
        } while (totalDots > 0);
    }

    /**
     * Adds a digit only while fewer than four are entered and input is unlocked, and shows the
     * delete button on the first digit. The submit check sits outside that guard but returns when
     * locked, so the fourth digit triggers one submission; after typing 1, 2, 3, 4 the pad locks
     * and further taps are ignored.
     */
    private void appendDigit(String digit) {
        if (pinInput.length() < 4 && !inputLocked) {
            pinInput += digit;
            if (removeButton != null && pinInput.length() == 1) {
                removeButton.setVisibility(View.VISIBLE);
            }
            renderPinDots();
        }

        // Auto-submit when 4 digits entered
        if (pinInput.length() != 4 || inputLocked) return;
        inputLocked = true;
        checkConnectionThenSubmit();
    }

    /**
     * In create mode the first four digits are kept and the pad is cleared for confirmation. A
     * mismatch clears both entries and restarts creation. A match shows the loading screen, stores
     * the PIN through the fingerprint helper and passes it to the presenter. In entry mode it
     * shows the loading screen and passes the PIN on to be checked.
     */
    private void submitPin() {
        // PIN creation mode - need to confirm
        if (mode == 1) {
            if (firstPinInput.equals("")) {
                firstPinInput = pinInput;
                pinInput = "";
                renderPinDots();
                titleText.setText(R.string.set_pin_again_title);
                removeButton.setVisibility(View.GONE);
                inputLocked = false;
            }

            // PINs don't match
            else if (!firstPinInput.equals(pinInput)) {
                shakePinBox();
                pinInput = "";
                firstPinInput = "";
                renderPinDots();
                titleText.setText(R.string.create_pin_error);
                removeButton.setVisibility(View.GONE);
                inputLocked = false;
            }

            // PINs match - save and proceed
            else if (firstPinInput.equals(pinInput)) {
                screenSwitcher.select(1);
                fingerprintManager.storeEncryptedPassword(pinInput);
                getPresenter().onPinCreated(pinInput);
            }
        }

        // Normal login mode
        else if (mode == 2) {
            screenSwitcher.select(1);
            getPresenter().onPinEntered(pinInput);
        }
    }

    /**
     * Redraws the dots before shaking them; the callers clear the input afterwards and redraw
     * again.
     */
    private void shakePinBox() {
        renderPinDots();
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.shakeanim);
        pinDotsLayout.startAnimation(anim);
    }

    private void showResetDialog() {
        // Ignored while a submission is in progress or while the dialog is already showing.
        if (resetDialog == null || resetDialog.isShowing() || inputLocked) return;
        resetDialog.show();
    }

    /**
     * Hides the delete button when the last digit is about to go, then trims one digit unless
     * input is locked.
     */
    private void removeLastDigit() {
        if (pinInput.length() == 1) {
            removeButton.setVisibility(View.GONE);
        }
        if (pinInput.length() > 0 && !inputLocked) {
            pinInput = pinInput.substring(0, pinInput.length() - 1);
            renderPinDots();
        }
    }

    /**
     * Swaps the spinner for the success icon; the switcher stays on the loading screen.
     */
    @Override
    public void showSuccess() {
        progressIcon.setVisibility(View.GONE);
        successIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Returns to the pad, shows the message, optionally shakes the dots, and resets both entries,
     * so creation restarts from the first PIN.
     */
    @Override
    public void showError(int stringResource, boolean shouldShake) {
        screenSwitcher.select(0);
        // Show "attempts left" with remaining count
        if (R.string.attempts_left == stringResource) {
            // The count comes from the retry counter that the presenter decrements, with 10 as the
            // default; after three wrong PINs the counter is 7 and the title is the string
            // followed by " 7".
            String attemptsText = getResources().getString(stringResource)
                    + " " + PrefsStore.getInt(
                    "PIN_RETRY_COUNT", 10
            );
            titleText.setText(attemptsText);
        } else {
            titleText.setText(stringResource);
        }
        if (shouldShake) {
            shakePinBox();
        }
        pinInput = "";
        firstPinInput = "";
        renderPinDots();
        removeButton.setVisibility(View.GONE);
        inputLocked = false;
    }

    /**
     * The mode is kept only in this field, so it must be set before the view is created.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void shakeFingerprintIcon() {
        // Returns early when detached, because loading the animation needs a context.
        if (getActivity() == null) return;
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.vertical_shakeanim);
        fingerprintIcon.startAnimation(anim);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The switcher has to exist before onCreateView, where initViews registers its screens.
        screenSwitcher = new ViewSwitcher();
        createResetDialog();
        MainApp.logEvent("pin_activity");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authorize_pin, container, false);
        initViews(view);
        setupFingerprint();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the spinner if it is still running, then drops the reference.
        if (progressAnimation != null && progressAnimation.isRunning()) {
            progressAnimation.stop();
        }
        progressAnimation = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fingerprint listening starts each time the screen resumes in entry mode and is cancelled
        // in onStop, so it runs only while the screen is in the foreground.
        if (fingerprintManager != null && mode == 2) {
            fingerprintManager.startAuthentication();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (fingerprintManager != null && mode == 2) {
            fingerprintManager.cancel();
        }
    }
}
