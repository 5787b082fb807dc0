// A stand-in for Google Play services' SignInButton: a FrameLayout holding a plain button; a tap
// on it runs the click listener set on the SignInButton.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

public class SignInButton extends FrameLayout {
    public static final int SIZE_STANDARD = 0;
    public static final int SIZE_WIDE = 1;
    public static final int SIZE_ICON_ONLY = 2;

    private final Button button;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        button = new Button(context);
        button.setOnClickListener(v -> performClick());
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setSize(SIZE_STANDARD);
    }

    public void setSize(int buttonSize) {
        // Only the text changes here, while the real SignInButton draws a Google-branded button
        // whose look follows this size.
        button.setText(buttonSize == SIZE_ICON_ONLY ? "G" : buttonSize == SIZE_WIDE ? "Sign in with Google" : "Sign in");
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        button.setEnabled(enabled);
    }
}
