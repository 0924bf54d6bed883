/*
 * Base activity for the app's screens. showDialog closes the dialog it opened before, then shows
 * the new one, and onDestroy cancels both that dialog and the DialogHelper dialog if they are
 * still showing. handleBackPress asks for a second back press within two seconds before leaving.
 * onPause calls MainApp.resetTracking, and onResume calls MainApp.clearTracking and then
 * onResumeHook as its last step.
 */
package com.garmetor.liteforex.base;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garmetor.liteforex.MainApp;
import com.garmetor.liteforex.R;
import com.garmetor.liteforex.support.DialogHelper;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {
    /**
     * Last dialog passed to showDialog with a non-null value. Each such call replaces it, and
     * onDestroy cancels it if it is still showing.
     */
    private Dialog dialog;
    /**
     * True in the two seconds after a first back press. The delayed post to resetBackPressed sets
     * it back to false.
     */
    private boolean backPressedOnce = false;

    private void resetBackPressed() {
        backPressedOnce = false;
    }

    /**
     * Returns the dialog that was shown. Returns null when the argument is null or when showing it
     * throws.
     */
    public Dialog showDialog(Dialog dialog) {
        if (dialog == null) {
            return null;
        }

        try {
            if (this.dialog != null) {
                this.dialog.dismiss();
                this.dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            this.dialog = dialog;

            if (dialog.getWindow() != null) {
                this.dialog.getWindow().setWindowAnimations(R.style.PopupAnimation);
            }

            this.dialog.setCanceledOnTouchOutside(true);
            this.dialog.show();
            return this.dialog;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void handleBackPress() {
        if (backPressedOnce) {
            super.onBackPressed();
        } else {
            backPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.click_back_again_to_exit), Toast.LENGTH_SHORT).show();
            // After 2000 ms the flag is cleared, so a press after that starts over with another
            // toast instead of exiting.
            new Handler().postDelayed(this::resetBackPressed, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (DialogHelper.getCurrentDialog() != null && DialogHelper.getCurrentDialog().isShowing()) {
            DialogHelper.getCurrentDialog().cancel();
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainApp.resetTracking();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApp.clearTracking();
        onResumeHook();
    }

    // Called at the end of onResume; subclasses may override.
    public void onResumeHook() {

    }
}
