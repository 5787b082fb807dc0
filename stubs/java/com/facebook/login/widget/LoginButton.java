// A stand-in for the Facebook SDK's LoginButton: a Button that, on a tap, starts the login Intent
// (see LoginManager) from its activity with the permissions set on it; registerCallback hands the
// result that comes back through the CallbackManager to the callback.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    private final List<String> permissions = new ArrayList<>();
    private OnClickListener externalListener;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText() == null || getText().length() == 0) setText("Continue with Facebook");
        super.setOnClickListener(v -> {
            Activity activity = findActivity(getContext());
            // With no Activity behind the context, a tap starts nothing here; the SDK's button
            // throws a FacebookException instead.
            if (activity != null) LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
            if (externalListener != null) externalListener.onClick(v);
        });
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        externalListener = listener;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions.clear();
        this.permissions.addAll(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
