/*
 * Styles a TextInputLayout's edit text for an error and back again, and tracks in errorShown
 * whether error styling is applied. showErrorText sets that flag and swaps in the error
 * background, hint color and hint appearance. resetStyle undoes them, but only while the flag is
 * set. Both setError and drawableStateChanged keep the edit text background's color filter as it
 * was before the superclass call.
 */
package com.garmetor.liteforex.code.views;

import android.content.Context;
import android.graphics.ColorFilter;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.garmetor.liteforex.R;

public class LightTextInputLayout extends TextInputLayout {

    /**
     * True from showErrorText until the next resetStyle; it makes repeated resets do nothing.
     */
    private boolean errorShown = false;

    public LightTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void applyFilter(ColorFilter filter) {
        if (getEditText() != null) {
            if (getEditText().getBackground() != null) {
                getEditText().getBackground().setColorFilter(filter);
            }
        }
    }

    private ColorFilter getBackgroundDefaultColorFilter() {
        ColorFilter colorFilter = null;

        if (getEditText() != null) {
            if (getEditText().getBackground() != null) {
                colorFilter = DrawableCompat.getColorFilter(getEditText().getBackground());
            }
        }

        return colorFilter;
    }

    public void resetStyle() {
        EditText editText = getEditText();
        if (editText == null || editText.getContext() == null) {
            return;
        }

        // Only undoes styling that showErrorText applied, so a second call in a row changes
        // nothing.
        if (!errorShown)
            return;
        errorShown = false;
        setError(null);
        editText.setBackground(ContextCompat.getDrawable(editText.getContext(), R.drawable.authorize_edittext_bg));
        editText.setHintTextColor(ContextCompat.getColor(editText.getContext(), R.color.colorAuthorizeHintText));
        setHintTextAppearance(0);
    }

    @Override
    protected void drawableStateChanged() {
        // The filter is read before super, so whatever filter the superclass puts on the
        // background is replaced by this one; when it was null, applyFilter(null) clears the
        // filter again.
        ColorFilter colorFilter = getBackgroundDefaultColorFilter();
        super.drawableStateChanged();
        applyFilter(colorFilter);
    }

    @Override
    public void setError(CharSequence error) {
        ColorFilter colorFilter = getBackgroundDefaultColorFilter();
        super.setError(error);
        applyFilter(colorFilter);
    }

    public void showErrorText(String error) {
        if (error == null) {
            return;
        }

        EditText editText = getEditText();
        if (editText == null || editText.getContext() == null) {
            return;
        }

        errorShown = true;

        // Whitespace-only text such as "  " gives the error colors with no error message; any
        // other text is also shown as the message.
        if (error.trim().equals("")) {
            setError(null);
            editText.setBackground(ContextCompat.getDrawable(editText.getContext(), R.drawable.authorize_error_edittext_bg));
            editText.setHintTextColor(ContextCompat.getColor(editText.getContext(), R.color.colorError));
            setHintTextAppearance(R.style.error_appearance);
        } else {
            setError(error);
            editText.setBackground(ContextCompat.getDrawable(editText.getContext(), R.drawable.authorize_error_edittext_bg));
            editText.setHintTextColor(ContextCompat.getColor(editText.getContext(), R.color.colorError));
            setHintTextAppearance(R.style.error_appearance);
        }
    }
}
