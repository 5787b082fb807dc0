// A stand-in for the Facebook SDK's LoginManager. A login starts an Intent with the action
// ACTION_LOGIN (extra EXTRA_PERMISSIONS) for a result under the login request code (0xface); the
// account comes back in the result Intent's extras: EXTRA_ID, EXTRA_NAME, EXTRA_FIRST_NAME,
// EXTRA_LAST_NAME, EXTRA_EMAIL, EXTRA_PICTURE and optionally EXTRA_ACCESS_TOKEN. Through the
// CallbackManager: RESULT_OK with an id = onSuccess, RESULT_CANCELED = onCancel, anything else =
// onError. No session is kept, so logOut has nothing to end.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class LoginManager {
    /** Stand-in only: the action of the login Intent. */
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    /** Stand-in only: the login Intent's extra naming the asked permissions (String[]). */
    public static final String EXTRA_PERMISSIONS = "permissions";
    /** Stand-in only: the result Intent's extras that make the account. */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_FIRST_NAME = "first_name";
    public static final String EXTRA_LAST_NAME = "last_name";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PICTURE = "picture";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    private static final List<String> PROFILE_EXTRAS = Arrays.asList(EXTRA_ID, EXTRA_NAME, EXTRA_FIRST_NAME, EXTRA_LAST_NAME, EXTRA_EMAIL, EXTRA_PICTURE);
    private static final LoginManager INSTANCE = new LoginManager();

    private final List<String> lastPermissions = new ArrayList<>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * An empty body here; the SDK's logOut clears the current access token and profile.
     */
    public void logOut() {
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        lastPermissions.clear();
        if (permissions != null) lastPermissions.addAll(permissions);
        Intent intent = new Intent(ACTION_LOGIN).putExtra(EXTRA_PERMISSIONS, lastPermissions.toArray(new String[0]));
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                (resultCode, data) -> onLoginResult(resultCode, data, callback));
    }

    private boolean onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_ID) != null) {
            JSONObject profile = new JSONObject();
            try {
                for (String key : PROFILE_EXTRAS) {
                    String value = data.getStringExtra(key);
                    if (value != null) profile.put(key, value);
                }
            } catch (JSONException e) {
                callback.onError(new FacebookException(e.getMessage(), e));
                return true;
            }
            String id = data.getStringExtra(EXTRA_ID);
            String token = data.getStringExtra(EXTRA_ACCESS_TOKEN);
            // Every asked permission counts as granted, and a missing token becomes "token-" plus
            // the id (id 42 gives token-42); the SDK takes both from the server's answer.
            callback.onSuccess(new LoginResult(new AccessToken(token != null ? token : "token-" + id, id, profile),
                    new HashSet<>(lastPermissions)));
        } else {
            callback.onError(new FacebookException("Login failed: no account came back"));
        }
        return true;
    }
}
