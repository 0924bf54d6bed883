/*
 * A linear layout that inflates its own error box, title and image button, and exposes setters for
 * their look and visibility. The box and the button start GONE, and either setViewTitle overload
 * makes the title visible. A caller must therefore call setViewVisible(true) to show anything, and
 * setViewButtonEvent to reveal the button.
 */
package com.garmetor.liteforex.code.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetor.liteforex.R;

public class LayoutErrorView extends LinearLayout {

    private final LinearLayout errorBox;

    private final TextView titleView;

    private final ImageView buttonView;

    public LayoutErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this as root attaches the layout's views as children, so the three
        // lookups below must find these ids or the visibility calls that follow would throw.
        LayoutInflater.from(context).inflate(R.layout.layout_error_view, this);
        errorBox = findViewById(R.id.errorBox);
        titleView = findViewById(R.id.errorTitle);
        buttonView = findViewById(R.id.update_image_button);

        errorBox.setVisibility(View.GONE);
        buttonView.setVisibility(View.GONE);
    }

    /**
     * Takes a color value, not a resource id.
     */
    public void setViewBackground(int background) {
        errorBox.setBackgroundColor(background);
    }

    public void setViewButtonBackgroundResource(Drawable src) {
        buttonView.setBackground(src);
    }

    /**
     * Setting a listener is the only shown way to make the button visible.
     */
    public void setViewButtonEvent(OnClickListener listening) {
        buttonView.setVisibility(View.VISIBLE);
        buttonView.setOnClickListener(listening);
    }

    public void setViewButtonImageResource(int image) {
        buttonView.setImageResource(image);
    }

    public void setViewTitle(String title) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }

    public void setViewTitleColor(int color) {
        titleView.setTextColor(color);
    }

    public void setViewVisible(boolean isVisible) {
        if (isVisible) errorBox.setVisibility(View.VISIBLE);
        else errorBox.setVisibility(View.GONE);
    }

    public void setViewTitle(int resId) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(resId);
    }
}
