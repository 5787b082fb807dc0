// A stand-in for Google Sign-In's GoogleSignIn. The sign-in Intent carries the action
// ACTION_SIGN_IN; the account is read from the extras of the Intent that comes back
// (EXTRA_ID, EXTRA_DISPLAY_NAME, EXTRA_EMAIL, EXTRA_PHOTO_URL). No result Intent, or one without
// an id and an email, is a cancelled sign-in: a failed Task with
// ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED). There is no built-in account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** Stand-in only: the action of the sign-in Intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    /** Stand-in only: the result Intent's extras that make the account. */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PHOTO_URL = "photoUrl";

    private GoogleSignIn() {
    }

    /**
     * Both getClient forms ignore the activity or context here; the real client uses it to reach
     * Play services.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        // Any result lacking both id and email counts as cancelled here, while the real call reads
        // the status the result carries.
        if (id == null && email == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED,
                    GoogleSignInStatusCodes.getStatusCodeString(GoogleSignInStatusCodes.SIGN_IN_CANCELLED))));
        }
        String photoUrl = data.getStringExtra(EXTRA_PHOTO_URL);
        return Tasks.forResult(new GoogleSignInAccount(id, data.getStringExtra(EXTRA_DISPLAY_NAME), email,
                photoUrl == null ? null : Uri.parse(photoUrl)));
    }
}
